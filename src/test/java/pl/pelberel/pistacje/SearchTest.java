/*
 * Drives the app's search as a user would through Robolectric: MainActivity is built and set up,
 * its origin and destination fields are filled, and the search button is clicked. The Intent that
 * activity starts is then used to build DisplayMap. TestSupport waits for the map's background
 * work by running the main looper. The results are read back from DisplayMap's saved instance
 * state and its cluster markers. The expected ids, counts and place names tie these tests to the
 * data the search answers with.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.maps.android.PolyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Collects the ids into a set, so the comparisons below ignore order and any duplicate
     * stations.
     */
    private static HashSet<Integer> ids(ArrayList<Station> stations) {
        HashSet<Integer> ids = new HashSet<>();
        for (Station station : stations) {
            ids.add(station.id);
        }
        return ids;
    }

    @Test
    public void nearestSearchFromTheCurrentLocationShowsTheStationsAround() throws Exception {
        // Grants fine location and sets a GPS last known location before the activity is built, so
        // the activity finds both when it starts.
        TestSupport.knowLocation(50.0614, 19.9366);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlaceAutoCompleteTextView origin = (PlaceAutoCompleteTextView) main.findViewById(R.id.origin);
        // The origin shows the current-location text, but hasUserContent is false, so that text is
        // not treated as a typed place and the device location is searched from.
        assertEquals(main.getString(R.string.current_location), origin.getText().toString());
        assertFalse(origin.hasUserContent());

        main.findViewById(R.id.search).performClick();
        // getNextStartedActivity hands over the Intent MainActivity started. loaded then waits
        // until the map is set up and has stations, both saved and drawn.
        DisplayMap map = TestSupport.loaded(Robolectric.buildActivity(DisplayMap.class, shadowOf(main).getNextStartedActivity()).setup());

        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)), ids(TestSupport.stations(map)));
        // All seven stations must be drawn, either alone or inside a cluster marker.
        assertEquals(7, TestSupport.shownStations(map).size());
    }

    @Test
    public void routeSearchShowsTheRouteAndTheStationsAlongIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PlaceAutoCompleteTextView) main.findViewById(R.id.origin)).setText("Kraków, Polska");
        PlaceAutoCompleteTextView destination = (PlaceAutoCompleteTextView) main.findViewById(R.id.destination);
        // Deleting the range 8 to 9 of the nine-character "Warszawaa" drops its last 'a' and
        // leaves "Warszawa".
        destination.setText("Warszawaa");
        // A typo taken back with backspace: the rest is still the user's text.
        destination.getText().delete(8, 9);
        main.findViewById(R.id.search).performClick();
        DisplayMap map = TestSupport.loaded(Robolectric.buildActivity(DisplayMap.class, shadowOf(main).getNextStartedActivity()).setup());

        ArrayList<Route> routes = TestSupport.routes(map);
        assertEquals(1, routes.size());
        // A decoded polyline of more than two points means the route is more than a straight line
        // between its two ends.
        assertTrue(PolyUtil.decode(routes.get(0).encodedPolyline).size() > 2);
        assertTrue(routes.get(0).bounds.contains(new com.google.android.gms.maps.model.LatLng(51.0, 20.5)));
        // The stations along the route must include these six ids, and station 35 must be left
        // out.
        assertTrue(ids(TestSupport.stations(map)).containsAll(Arrays.asList(30, 31, 32, 33, 1, 8)));
        assertFalse(ids(TestSupport.stations(map)).contains(35));
    }

    @Test
    public void anUnknownPlaceShowsTheServersMessageAndClosesTheMap() throws Exception {
        // The map is not waited for with loaded, because it never gets stations; it finishes
        // itself instead.
        final DisplayMap map = TestSupport.search("Atlantyda", null).get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return map.isFinishing();
            }
        });
        // The toast must echo the unknown place name.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Atlantyda"));
    }

    @Test
    public void anEmptyOriginWithNoKnownLocationIsRefused() {
        // No location permission was granted in this test, so the activity asks for it when it
        // starts. Robolectric records that request as a started activity, and reading it here
        // consumes it. This way the null check below sees only what the click starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The location permission was asked for, and not given.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.search).performClick();

        // An error on the origin field, and no DisplayMap started.
        assertNotNull(((TextView) main.findViewById(R.id.origin)).getError());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void typingOffersMatchingPlacesWithTheAttributionLast() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlaceAutoCompleteTextView origin = (PlaceAutoCompleteTextView) main.findViewById(R.id.origin);
        // The adapter is taken before typing and fills asynchronously, so the test waits until it
        // holds any row.
        final ListAdapter adapter = origin.getAdapter();

        origin.setText("Kra");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() > 0;
            }
        });

        // Four rows: the first three are places and the last (index 3) is the attribution.
        assertEquals(4, adapter.getCount());
        ViewGroup parent = (ViewGroup) main.findViewById(android.R.id.content);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            texts.add(((TextView) adapter.getView(i, null, parent).findViewById(R.id.autocomplete_result_text)).getText().toString());
        }
        assertTrue(texts.contains("Kraków, Polska"));
        assertTrue(texts.contains("Kraśnik, Polska"));
        // The attribution row is shown but disabled, so it cannot be picked as a place.
        View attribution = adapter.getView(3, null, parent);
        assertEquals(View.VISIBLE, attribution.findViewById(R.id.autocomplete_attribution).getVisibility());
        assertFalse(adapter.isEnabled(3));
    }
}
