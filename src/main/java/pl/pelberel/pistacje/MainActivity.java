/*
 * Reads a start and an optional destination. When no start is typed, it falls back to the newest
 * location the device knows. Location permission is requested on creation. readLastLocation runs
 * at once if permission is already granted, or after the user grants it, and tells the origin
 * field whether a current location is available. search starts DisplayMap and then runs
 * SearchTask. SearchTask runs a nearest-stations search when the destination is empty and a route
 * search otherwise. It adds the routes and the valid stations to DisplayMap.getInstance() and
 * reports the response to it, even a null one.
 */
package pl.pelberel.pistacje;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;

import java.util.Locale;

/**
 * Search screen: stations near a place, or along the route to a destination when one is given.
 * The result is shown by DisplayMap.
 */
public class MainActivity extends AppCompatActivity {
    private PlaceAutoCompleteTextView mOrigin;
    private PlaceAutoCompleteTextView mDestination;
    private Location mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mOrigin = (PlaceAutoCompleteTextView) findViewById(R.id.origin);
        mDestination = (PlaceAutoCompleteTextView) findViewById(R.id.destination);

        // One client serves both fields. connect returns at once and the connection completes
        // asynchronously.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        googleApiClient.connect();
        mOrigin.setGoogleApiClient(googleApiClient);
        mDestination.setGoogleApiClient(googleApiClient);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            readLastLocation();
        } else {
            // Uses request code 1, but the result handler below ignores the code and checks only
            // the first grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty array means the request was cancelled. No location is read then, and the origin
        // has to be typed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readLastLocation();
        }
    }

    /**
     * Takes the newest location any enabled provider knows.
     */
    private void readLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked. If none holds a fix, mLastLocation keeps its previous
        // value, which is null at first.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // A GPS fix at time 100 and a network fix at time 250 leave the network fix, since it
            // is newer.
            if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime())) {
                mLastLocation = location;
            }
        }
        mOrigin.setCurrentLocationAvailable(mLastLocation != null);
    }

    public void search(View view) {
        String origin = mOrigin.getText().toString().trim();
        if (!mOrigin.hasUserContent()) {
            // Locale.US keeps the dot as the decimal separator, so the comma only separates the
            // two numbers, as in "50.061400,19.936600". A Polish locale would put commas inside
            // the numbers as well.
            origin = mLastLocation == null ? "" : String.format(Locale.US, "%f,%f", mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
        if (origin.isEmpty()) {
            mOrigin.setError(getString(R.string.error_no_origin));
            return;
        }
        // An empty destination makes SearchTask run the nearest-stations search.
        String destination = mDestination.hasUserContent() ? mDestination.getText().toString().trim() : "";

        // DisplayMap is started before the search runs; the result reaches it later through
        // DisplayMap.getInstance().
        startActivity(new Intent(this, DisplayMap.class));
        new SearchTask().execute(origin, destination);
    }

    /**
     * Runs the search off the UI thread and hands the result to DisplayMap.
     */
    private static class SearchTask extends AsyncTask<String, Void, SearchService.Response> {
        @Override
        protected SearchService.Response doInBackground(String... places) {
            // places[0] is the origin and places[1] the destination, in the order search passes
            // them.
            if (places[1].isEmpty()) {
                SearchService.NearestStationsParams params = new SearchService.NearestStationsParams();
                params.point = places[0];
                return SearchService.getInstance().findNearestStations(params);
            }
            SearchService.StationsOnRouteParams params = new SearchService.StationsOnRouteParams();
            params.origin = places[0];
            params.destination = places[1];
            return SearchService.getInstance().findStationsOnRoute(params);
        }

        @Override
        protected void onPostExecute(SearchService.Response result) {
            DisplayMap displayMap = DisplayMap.getInstance();
            if (result != null && result.routes != null) {
                for (Route route : result.routes) {
                    displayMap.addRoute(route);
                }
            }
            if (result != null && result.stations != null) {
                for (Station station : result.stations.values()) {
                    // Stations that fail validate stay off the map, while every route is added.
                    if (station.validate()) {
                        displayMap.addStation(station);
                    }
                }
            }
            // Called even when the response is null or holds no stations.
            displayMap.onResponseLoaded(result);
        }
    }
}
