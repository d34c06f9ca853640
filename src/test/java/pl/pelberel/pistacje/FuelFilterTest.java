/*
 * Robolectric tests drive the fuel-type selection screen from the map and check that the chosen
 * fuels filter the shown stations, and that tiles and buttons fit their windows. open clicks the
 * map's menu item, stores the started-for-result request in the static field, and builds the
 * selection screen from that request's intent. press then clicks tiles and a button, tears the
 * screen down, and hands its result back to the map through that same stored request. Because of
 * this, each press must follow the open that built its controller. shownIds waits for the map to
 * show an expected station count before collecting ids.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FuelFilterTest {

    /**
     * Tiles are found by tag, and the tag is the FuelType object SearchService returns for the id,
     * so this depends on getFuelType handing back the same instance the screen used.
     */
    private static View tile(SelectFuelTypesActivity activity, String fuelTypeId) {
        return activity.getWindow().getDecorView().findViewWithTag(SearchService.getInstance().getFuelType(fuelTypeId));
    }

    /**
     * Written by open and read by press, so a later open overwrites the request that an earlier,
     * unpressed screen would reply to.
     */
    private static ShadowActivity.IntentForResult request;

    /**
     * Opens the fuel types screen from the map's menu.
     */
    private static ActivityController<SelectFuelTypesActivity> open(DisplayMap map) {
        shadowOf(map).clickMenuItem(R.id.action_change_fuels);
        request = shadowOf(map).getNextStartedActivityForResult();
        // The fuel types screen is started with request code 2; any other code means the menu item
        // started something else.
        assertEquals(2, request.requestCode);
        // setup takes the activity through create, start and resume, so its tiles and buttons
        // exist before press looks them up.
        return Robolectric.buildActivity(SelectFuelTypesActivity.class, request.intent).setup();
    }

    /**
     * Clicks the tiles, presses OK or cancel and hands the screen's result to the map.
     */
    private static void press(DisplayMap map, ActivityController<SelectFuelTypesActivity> controller, int button, String... tiles) {
        SelectFuelTypesActivity select = controller.get();
        for (String fuelTypeId : tiles) {
            // Each click toggles a tile; the test's final press of ON and LPG clears the two tiles
            // it first selected.
            tile(select, fuelTypeId).performClick();
        }
        select.findViewById(button).performClick();
        // OK and cancel must both finish the screen, otherwise no result would be ready to hand
        // back.
        assertTrue(select.isFinishing());
        controller.pause().stop().destroy();
        // A screen that set no result intent yields null here, which goes to the map as is;
        // otherwise the intent goes through TestSupport.marshalled first.
        Intent result = shadowOf(select).getResultIntent();
        shadowOf(map).receiveResult(request.intent, shadowOf(select).getResultCode(), result == null ? null : TestSupport.marshalled(result));
    }

    private static HashSet<Integer> shownIds(final DisplayMap map, final int expected) throws Exception {
        // Blocks on TestSupport.waitFor until the map shows exactly expected stations, so the ids
        // below come from a map that has reached that count.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.shownStations(map).size() == expected;
            }
        });
        // Stations are collected by id into a set, so a station shown twice counts once.
        HashSet<Integer> ids = new HashSet<>();
        for (Station station : TestSupport.shownStations(map)) {
            ids.add(station.id);
        }
        return ids;
    }

    @Test
    public void chosenFuelsFilterTheMapAndAreRememberedOnTheScreen() throws Exception {
        DisplayMap map = TestSupport.loaded(TestSupport.search("Kraków", null));
        // Unfiltered, the Kraków search shows seven stations.
        assertEquals(7, shownIds(map, 7).size());

        // Station 2 sells neither ON nor LPG.
        press(map, open(map), R.id.fuel_types_ok, "ON", "LPG");
        // With ON and LPG chosen, station 2 drops out, leaving six of the seven.
        assertFalse(shownIds(map, 6).contains(2));

        ActivityController<SelectFuelTypesActivity> again = open(map);
        // Reopening the screen shows the earlier choice: ON and LPG selected, PB95 not.
        assertTrue(tile(again.get(), "ON").isSelected());
        assertTrue(tile(again.get(), "LPG").isSelected());
        assertFalse(tile(again.get(), "PB95").isSelected());
        press(map, again, R.id.fuel_types_cancel);
        // Cancel hands back no change, so the filter stays and station 2 is still hidden.
        assertFalse(shownIds(map, 6).contains(2));

        // Unchecking both leaves no filter: every station again.
        press(map, open(map), R.id.fuel_types_ok, "ON", "LPG");
        assertTrue(shownIds(map, 7).contains(2));
    }

    /**
     * The view lies wholly inside the activity's window on the screen.
     */
    private static void assertInsideWindow(Activity activity, TextView view) {
        View window = activity.getWindow().getDecorView();
        int[] windowAt = new int[2];
        int[] viewAt = new int[2];
        // Both corners are taken in screen coordinates, so the window's and the view's rectangles
        // can be compared directly.
        window.getLocationOnScreen(windowAt);
        view.getLocationOnScreen(viewAt);
        Rect windowRect = new Rect(windowAt[0], windowAt[1], windowAt[0] + window.getWidth(), windowAt[1] + window.getHeight());
        // Rect.contains needs the view's whole rectangle inside the window's; an edge touching is
        // allowed, but a single pixel past it fails.
        assertTrue(view.getText() + " outside the window", windowRect.contains(new Rect(viewAt[0], viewAt[1], viewAt[0] + view.getWidth(), viewAt[1] + view.getHeight())));
    }

    private static void assertTilesInsideWindow(Activity activity, Iterable<FuelType> fuelTypes) {
        for (FuelType fuelType : fuelTypes) {
            // Each fuel type must have a TextView tagged with it in the window; a missing tile
            // gives null and fails inside assertInsideWindow.
            assertInsideWindow(activity, (TextView) activity.getWindow().getDecorView().findViewWithTag(fuelType));
        }
    }

    @Test
    public void fuelTilesAndTheFuelChoicesButtonsFitTheirWindows() throws Exception {
        DisplayMap map = TestSupport.loaded(TestSupport.search("Warszawa", null));
        Station station = DisplayMapTest.findStation(map, 8);
        map.displayStationDetails(station);
        // Station 8's details show a tile for each of its own fuel types.
        assertTilesInsideWindow(map, station.fuel_types);

        Iterable<FuelType> allFuelTypes = SearchService.getInstance().getAvailableFuelTypes().values();
        SelectFuelTypesActivity select = open(map).get();
        assertTilesInsideWindow(select, allFuelTypes);
        for (int id : new int[]{R.id.fuel_types_ok, R.id.fuel_types_cancel}) {
            Button button = (Button) select.findViewById(id);
            assertInsideWindow(select, button);
            // A button narrower than its own minimum width would mean the layout squeezed it.
            assertTrue(button.getWidth() >= button.getMinWidth());
        }
        // The selection screen shows no appcompat title view.
        assertNull(select.findViewById(android.support.v7.appcompat.R.id.title));

        shadowOf(map).clickMenuItem(R.id.action_add_station);
        // The add-station screen, started from the map's menu, must also fit a tile for every
        // available fuel type.
        assertTilesInsideWindow(Robolectric.buildActivity(AddStation.class, shadowOf(map).getNextStartedActivity()).setup().get(), allFuelTypes);
    }
}
