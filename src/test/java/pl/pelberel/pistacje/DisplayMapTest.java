/*
 * Robolectric tests of DisplayMap after a search. They cover tapping a station's marker to open
 * its details and closing them again. They check that stations, route, fuel filter, the open
 * station and zoom survive a rotation. They check that nearby markers cluster according to the
 * camera's zoom. They cover a rotation that comes before the map is set up, and a logo redraw tick
 * that meets a cluster with no marker. The helpers find a station by id, read a text view, and tap
 * the map view at a station's screen point. Loading and drawing finish asynchronously, so the
 * tests poll conditions through TestSupport.waitFor instead of waiting fixed times.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.StaticCluster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DisplayMapTest {

    /**
     * Throws rather than returning null, so a missing id fails the test with the id in its
     * message.
     */
    static Station findStation(DisplayMap map, int id) {
        for (Station station : TestSupport.stations(map)) {
            if (station.id == id) {
                return station;
            }
        }
        throw new AssertionError("no station " + id);
    }

    static String text(DisplayMap map, int viewId) {
        return ((TextView) map.findViewById(viewId)).getText().toString();
    }

    /**
     * Taps the map where the station's marker (or its cluster's) stands.
     */
    static void tap(DisplayMap map, Station station) {
        // Projects through the current camera, so the point has to be computed again after every
        // zoom. The waiting loop in the first test does this by calling tap on each pass.
        Point point = map.mMap.getProjection().toScreenLocation(station.location);
        View mapView = map.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, so this is a press of zero length.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    @Test
    public void clickingAStationOpensItsDetailsAndCloseHidesThem() throws Exception {
        final DisplayMap map = TestSupport.loaded(TestSupport.search("Kraków", null));
        // Logos come from the logo host; the independent station's company has none and keeps the placeholder.
        final CompaniesLogoManager logos = CompaniesLogoManager.getInstance();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs company 1's logo, and needs addCompanyToQueue(10) to return false
                // for company 10.
                return logos.logoForCompany(1) != null && !logos.addCompanyToQueue(10);
            }
        });
        assertNull(logos.logoForCompany(10));

        final Station station = findStation(map, 1);
        final View details = map.findViewById(R.id.station_details_container);
        // The details panel is hidden until a station is chosen.
        assertEquals(View.GONE, details.getVisibility());

        // A tap on a cluster zooms in; tap until the station stands alone, then open it.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                tap(map, station);
                // Each pass taps at the newly projected point and zooms further into a cluster,
                // until station 1 itself is highlighted.
                return map.getHighlightedStation() == station;
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.getVisibility() == View.VISIBLE;
            }
        });

        assertEquals("Orlen Kraków Wielicka", text(map, R.id.station_name));
        assertEquals("Orlen", text(map, R.id.station_company));
        assertEquals(station.descriptive_location, text(map, R.id.station_location));
        // opening_hours must be non-null for this station; the fragment shows its toString.
        assertEquals(station.opening_hours.toString(), text(map, R.id.station_opening_hours));
        assertTrue(text(map, R.id.station_facilities).contains("Sklep"));
        View lpgTile = details.findViewWithTag(SearchService.getInstance().getFuelType("LPG"));
        // Name and price sit on two lines, and the expected "2.99" needs a locale that writes a
        // dot.
        assertEquals("LPG\n2.99", ((TextView) lpgTile).getText().toString());

        map.findViewById(R.id.station_close).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.getVisibility() == View.GONE;
            }
        });
        // Closing also clears the highlighted station, not just the panel.
        assertNull(map.getHighlightedStation());
    }

    @Test
    public void rotatingKeepsStationsRouteFilterAndOpenStation() throws Exception {
        ActivityController<DisplayMap> controller = TestSupport.search("Kraków", "Warszawa");
        DisplayMap map = TestSupport.loaded(controller);
        SearchService searchService = SearchService.getInstance();
        // Shows only stations that sell LPG. Station 8 is opened after the filter is set, and both
        // must survive the rotation.
        map.setDisplayedFuelTypes(new Station.FuelTypes(Arrays.asList(searchService.getFuelType("LPG"))));
        map.displayStationDetails(findStation(map, 8));
        int stations = TestSupport.stations(map).size();

        // Landscape qualifiers turn the configuration change into a rotation.
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric recreates the activity without showing its window; a phone shows it.
        controller.configurationChange().visible();
        final DisplayMap rotated = controller.get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The map setup and the restored details panel both appear asynchronously, so the
                // wait needs both.
                return rotated.isMapSetUp && rotated.findViewById(R.id.station_details_container).getVisibility() == View.VISIBLE;
            }
        });

        // The rotation builds a new instance, so the checks below test restored state rather than
        // surviving objects.
        assertFalse(rotated == map);
        assertEquals(stations, TestSupport.stations(rotated).size());
        assertEquals(1, TestSupport.routes(rotated).size());
        assertEquals(8, rotated.getHighlightedStation().id);
        assertEquals("Orlen Warszawa Puławska", text(rotated, R.id.station_name));
        // Only stations selling LPG stay on the map.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !TestSupport.shownStations(rotated).isEmpty();
            }
        });
        for (Station station : TestSupport.shownStations(rotated)) {
            assertTrue(station.fuel_types.contains(searchService.getFuelType("LPG")));
        }
        assertNotNull(rotated.mMap.getCameraPosition());
        // The restored camera must keep the zoom to within 0.01 of a level.
        assertEquals(map.mMap.getCameraPosition().zoom, rotated.mMap.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void stationsUnderFourteenPixelsApartOnTheCurrentCameraShareOneClusterMarker() throws Exception {
        // At the zoom that fits the route, Poznań's three stations lie within 3 px of each other and Łódź's two within 2 px.
        DisplayMap map = TestSupport.loaded(TestSupport.search("Poznań", "Łódź"));
        final ClusterManager<Station> clusterManager = TestSupport.clusterManager(map);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two cluster markers and no single markers hold all five stations. These are the
                // same five that stand alone at the closer zoom below.
                return clusterManager.getClusterMarkerCollection().getMarkers().size() == 2
                        && clusterManager.getMarkerCollection().getMarkers().isEmpty();
            }
        });

        // At the closest zoom the stations lie tens of thousands of pixels apart, and each stands alone.
        map.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(findStation(map, 21).location, 21));
        // Clustering is redone asynchronously after the camera move, hence the wait.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return clusterManager.getClusterMarkerCollection().getMarkers().isEmpty()
                        && clusterManager.getMarkerCollection().getMarkers().size() == 5;
            }
        });
    }

    @Test
    public void rotatingBeforeTheMapIsSetUpKeepsTheQueuedStationsAndRoute() throws Exception {
        // Starts from MainActivity so that the answer arrives through SearchTask, as it does in
        // the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PlaceAutoCompleteTextView) main.findViewById(R.id.origin)).setText("Poznań");
        ((PlaceAutoCompleteTextView) main.findViewById(R.id.destination)).setText("Łódź");
        main.findViewById(R.id.search).performClick();
        // Not yet shown, so the map has no size and its setup waits; the answer is queued.
        final ActivityController<DisplayMap> controller = Robolectric.buildActivity(DisplayMap.class, shadowOf(main).getNextStartedActivity()).create().start().resume();
        // isResponseLoaded in the saved state shows that the answer has reached DisplayMap
        // although nothing is drawn yet.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Bundle state = new Bundle();
                controller.get().onSaveInstanceState(state);
                return state.getBoolean("isResponseLoaded");
            }
        });
        // Confirms that the rotation really comes before setup, which is the case under test.
        assertFalse(controller.get().isMapSetUp);

        RuntimeEnvironment.setQualifiers("+land");
        // visible gives the recreated activity a window and a size, so its map setup can run.
        DisplayMap rotated = TestSupport.loaded(controller.configurationChange().visible());
        // All five stations and the one route are present after the rotation, so none of the
        // queued answer was lost.
        assertEquals(5, TestSupport.shownStations(rotated).size());
        assertEquals(1, TestSupport.routes(rotated).size());
    }

    /**
     * Has no assertion: the test passes when the redraw tick runs without throwing.
     */
    @Test
    public void aClusterStillWaitingForItsMarkerIsLeftOutOfTheLogoRedraw() throws Exception {
        // The map's renderer registers the redraw callback.
        DisplayMap map = TestSupport.loaded(TestSupport.search("Kraków", null));
        // Built by hand, so the renderer has never drawn a marker for it.
        StaticCluster<Station> cluster = new StaticCluster<>(findStation(map, 1).location);
        CompaniesLogoManager.getInstance().addClusterToUpdate(cluster);
        // One tick of the redraw, which runs each second while logos download.
        Field updater = CompaniesLogoManager.class.getDeclaredField("mClusterUpdater");
        updater.setAccessible(true);
        ((Runnable) updater.get(null)).run();
        // The logo manager holds its clusters weakly; this one is kept until the tick has run.
        Reference.reachabilityFence(cluster);
    }
}
