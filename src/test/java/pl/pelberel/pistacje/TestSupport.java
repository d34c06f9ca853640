package pl.pelberel.pistacje;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.google.maps.android.clustering.ClusterManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Helpers shared by the tests: waiting for the app's background work, and searching from the
 * launcher screen as a user does.
 */
final class TestSupport {
    private TestSupport() {}

    /**
     * Runs the main looper, 50 ms of clock at a time, until the condition holds (at most 30 s).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * The phone lets the app read its location, and its GPS knows where it last was.
     */
    static void knowLocation(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * The Intent as the system hands it from one activity to another: written to a Parcel and read back.
     */
    static Intent marshalled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Types origin (and destination, may be null) on the launcher screen, presses search and
     * opens the DisplayMap it starts.
     */
    static ActivityController<DisplayMap> search(String origin, String destination) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PlaceAutoCompleteTextView) main.findViewById(R.id.origin)).setText(origin);
        if (destination != null) {
            ((PlaceAutoCompleteTextView) main.findViewById(R.id.destination)).setText(destination);
        }
        main.findViewById(R.id.search).performClick();
        return Robolectric.buildActivity(DisplayMap.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Waits until the map has taken the search result and shows the stations.
     */
    static DisplayMap loaded(ActivityController<DisplayMap> controller) throws Exception {
        final DisplayMap map = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return map.isMapSetUp && !stations(map).isEmpty() && !shownStations(map).isEmpty();
            }
        });
        return map;
    }

    static ArrayList<Station> stations(DisplayMap map) {
        Bundle state = new Bundle();
        map.onSaveInstanceState(state);
        return state.getParcelableArrayList("stations");
    }

    static ArrayList<Route> routes(DisplayMap map) {
        Bundle state = new Bundle();
        map.onSaveInstanceState(state);
        return state.getParcelableArrayList("routes");
    }

    @SuppressWarnings("unchecked")
    static ClusterManager<Station> clusterManager(DisplayMap map) throws Exception {
        Field field = DisplayMap.class.getDeclaredField("mClusterManager");
        field.setAccessible(true);
        return (ClusterManager<Station>) field.get(map);
    }

    /**
     * Stations drawn on the map, alone or in a cluster marker.
     */
    static ArrayList<Station> shownStations(DisplayMap map) {
        ArrayList<Station> shown = new ArrayList<>();
        try {
            ClusterManager<Station> clusterManager = clusterManager(map);
            for (Station station : stations(map)) {
                if ((station.associatedMarker != null && clusterManager.getMarkerCollection().getMarkers().contains(station.associatedMarker.get()))
                        || (station.associatedClusterMarker != null && clusterManager.getClusterMarkerCollection().getMarkers().contains(station.associatedClusterMarker.get()))) {
                    shown.add(station);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return shown;
    }
}
