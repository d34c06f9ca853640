package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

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

    private static View tile(SelectFuelTypesActivity activity, String fuelTypeId) {
        return activity.getWindow().getDecorView().findViewWithTag(SearchService.getInstance().getFuelType(fuelTypeId));
    }

    private static ShadowActivity.IntentForResult request;

    /**
     * Opens the fuel types screen from the map's menu.
     */
    private static ActivityController<SelectFuelTypesActivity> open(DisplayMap map) {
        shadowOf(map).clickMenuItem(R.id.action_change_fuels);
        request = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        return Robolectric.buildActivity(SelectFuelTypesActivity.class, request.intent).setup();
    }

    /**
     * Clicks the tiles, presses OK or cancel and hands the screen's result to the map.
     */
    private static void press(DisplayMap map, ActivityController<SelectFuelTypesActivity> controller, int button, String... tiles) {
        SelectFuelTypesActivity select = controller.get();
        for (String fuelTypeId : tiles) {
            tile(select, fuelTypeId).performClick();
        }
        select.findViewById(button).performClick();
        assertTrue(select.isFinishing());
        controller.pause().stop().destroy();
        Intent result = shadowOf(select).getResultIntent();
        shadowOf(map).receiveResult(request.intent, shadowOf(select).getResultCode(), result == null ? null : TestSupport.marshalled(result));
    }

    private static HashSet<Integer> shownIds(final DisplayMap map, final int expected) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.shownStations(map).size() == expected;
            }
        });
        HashSet<Integer> ids = new HashSet<>();
        for (Station station : TestSupport.shownStations(map)) {
            ids.add(station.id);
        }
        return ids;
    }

    @Test
    public void chosenFuelsFilterTheMapAndAreRememberedOnTheScreen() throws Exception {
        DisplayMap map = TestSupport.loaded(TestSupport.search("Kraków", null));
        assertEquals(7, shownIds(map, 7).size());

        // Station 2 sells neither ON nor LPG.
        press(map, open(map), R.id.fuel_types_ok, "ON", "LPG");
        assertFalse(shownIds(map, 6).contains(2));

        ActivityController<SelectFuelTypesActivity> again = open(map);
        assertTrue(tile(again.get(), "ON").isSelected());
        assertTrue(tile(again.get(), "LPG").isSelected());
        assertFalse(tile(again.get(), "PB95").isSelected());
        press(map, again, R.id.fuel_types_cancel);
        assertFalse(shownIds(map, 6).contains(2));

        // Unchecking both leaves no filter: every station again.
        press(map, open(map), R.id.fuel_types_ok, "ON", "LPG");
        assertTrue(shownIds(map, 7).contains(2));
    }
}
