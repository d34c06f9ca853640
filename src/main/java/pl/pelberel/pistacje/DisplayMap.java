/*
 * Shows fuel stations and route polylines on a Google map, groups stations into clusters, filters
 * them by fuel type and slides a station-details panel in and out beside the map. Stations and
 * routes passed to addStation or addRoute before the map is ready wait in FIFO queues. The first
 * camera change after onMapReady builds the cluster manager and renderer, sets isMapSetUp and
 * drains both queues. onMapSetupAndResponseLoaded runs only once both the map setup and the server
 * response (or restored state) are done; it then frames the camera, computes price statistics,
 * clusters and dismisses the loading dialog. Saved state keeps the filter, every station and
 * route, and the index of the displayed station.
 */
package pl.pelberel.pistacje;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import io.doorbell.android.Doorbell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Serves as its own map-ready callback, cluster and cluster-item click listener, and
 * details-fragment listener; a static reference to the latest instance is handed out through
 * getInstance.
 */
public class DisplayMap extends AppCompatActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<Station>, ClusterManager.OnClusterItemClickListener<Station>, FuelsGridFragment.OnFragmentInteractionListener {

    /**
     * Padding in pixels used when fitting the camera to stations and routes and to the members of
     * a tapped cluster.
     */
    public static final int MAP_PADDING = 110;

    /**
     * Set in onCreate to the activity being created; getInstance returns null before the first
     * onCreate.
     */
    private static DisplayMap instance;
    /**
     * True only once mClusterManager and mClusterRenderer exist; addStation, addRoute and
     * setDisplayedFuelTypes check it before using either.
     */
    public boolean isMapSetUp = false;
    /**
     * Stations added before setup, kept in arrival order and replayed through addStation once
     * setup finishes.
     */
    private Queue<Station> stationsQueue = new LinkedList<>();
    private Queue<Route> routesQueue = new LinkedList<>();
    /**
     * One of the two flags that onMapSetupAndResponseLoaded needs before it frames, clusters and
     * dismisses the dialog.
     */
    private boolean isResponseLoaded = false;
    /**
     * Chosen in onCreate; it selects the camera-listener branch in onMapReady and skips both the
     * loading dialog and the initial camera framing.
     */
    private boolean isRestored;
    private boolean isLandscape;
    /**
     * Written on the UI thread by getProjection's posted runnable and read by the waiting caller.
     */
    private Projection projection;
    private ProgressDialog progressDialog = null;
    private ArrayList<Route> routes;
    /**
     * Every station handed to the map, including those the current filter hides; filter changes
     * rebuild the cluster contents from this list.
     */
    private ArrayList<Station> stations;
    /**
     * Displayed station restored while the map did not exist yet; shown once the restored setup
     * completes.
     */
    private Station stationToRestore;
    /**
     * Compared by reference in displayStationDetails, so passing the same object again does
     * nothing.
     */
    private Station displayedStation;
    private Station.FuelTypes fuelTypesFilter;
    private ClusterManager<Station> mClusterManager;
    private CustomMarkerRenderer mClusterRenderer;
    GoogleMap mMap;

    /**
     * Grows with each matching station and each route's corners; calling build with nothing
     * included throws, which onMapSetupAndResponseLoaded catches.
     */
    private LatLngBounds.Builder stationsAndRoutesBoundsBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        instance = this;

        stations = new ArrayList<>();
        routes = new ArrayList<>();

        // A non-null bundle means the activity is being recreated, for example after rotation.
        isRestored = savedInstanceState != null;

        // Decides whether the details panel slides in from the left by its width or from the
        // bottom by its height.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        stationsAndRoutesBoundsBuilder = new LatLngBounds.Builder();

        // The dialog appears only on a fresh start and is dismissed either in onPause or once map
        // and response are both ready.
        if( !isRestored ){
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_message), true);
        }

        setContentView(R.layout.activity_display_map);

        // An empty filter matches every station in stationMatchFilters.
        fuelTypesFilter = new Station.FuelTypes();

        setUpMapIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dropped for good here; onResume does not show it again, so loading
        // continues without it.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the case where the map fragment was not found in onCreate; getMapAsync is
        // requested only while mMap is still null.
        setUpMapIfNeeded();
    }

    @Override
    public void  onSaveInstanceState( Bundle savedInstanceState ){
        savedInstanceState.putBoolean( "isResponseLoaded", isResponseLoaded );
        savedInstanceState.putParcelableArrayList( "fuelTypesFilter", fuelTypesFilter );
        // Stations and routes still queued for the map's setup are saved with the shown ones.
        ArrayList<Route> routesToSave = new ArrayList<>( routes );
        routesToSave.addAll( routesQueue );
        ArrayList<Station> stationsToSave = new ArrayList<>( stations );
        stationsToSave.addAll( stationsQueue );
        savedInstanceState.putParcelableArrayList( "routes", routesToSave );
        savedInstanceState.putParcelableArrayList( "stations", stationsToSave );
        // indexOf gives -1 when no station is displayed or the displayed one is not among them.
        savedInstanceState.putInt( "displayedStation", stationsToSave.indexOf( displayedStation ) );
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);

        // Read back here, though it is set to true further down once the saved items are re-added.
        isResponseLoaded = savedInstanceState.getBoolean( "isResponseLoaded" );

        // The filter is restored before any station is re-added, so addStation checks each station
        // against the saved filter rather than the empty default.
        Station.FuelTypes previousFilter = new Station.FuelTypes( savedInstanceState.<FuelType>getParcelableArrayList( "fuelTypesFilter" ) );
        setDisplayedFuelTypes( previousFilter );

        ArrayList<Route> oldRoutes = savedInstanceState.getParcelableArrayList( "routes" );
        if( oldRoutes != null ){
            for( Route route : oldRoutes ){
                // Goes straight to the map if setup is done; otherwise it waits in routesQueue.
                addRoute( route );
            }
        }

        ArrayList<Station> oldStations = savedInstanceState.getParcelableArrayList( "stations" );
        int displayedStationIndex = savedInstanceState.getInt( "displayedStation" );
        Station previouslyDisplayedStation = null;
        if( oldStations != null ){
            // The saved value is -1 when no station was displayed, so none is picked.
            if( displayedStationIndex != -1 ){
                // Looked up by position in the saved list, which puts shown stations first and
                // queued ones after, the same order onSaveInstanceState used.
                previouslyDisplayedStation = oldStations.get( displayedStationIndex );
            }
            for( Station station : oldStations ){
                addStation( station );
            }
        }


        // Restored stations stand in for a server response, so onMapSetupAndResponseLoaded can
        // proceed without a new reply.
        isResponseLoaded = true;

        if( previouslyDisplayedStation != null ){
            if( mMap != null ){
                // Passing false for changeMarkers avoids mClusterRenderer, which may not exist yet
                // even though the map does.
                displayStationDetails( previouslyDisplayedStation, false, false );
            }else{
                stationToRestore = previouslyDisplayedStation;
            }
        }
    }

    /**
     * Requests the map from the map fragment if it has not been obtained yet.
     * Called from both {@link #onCreate(Bundle)} and {@link #onResume()}.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
            // When the fragment exists, onMapReady is called later with the map.
            if(mapFragment != null)
                mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // Turns on the map's my-location layer.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        
        // In both branches the clustering setup waits for the first camera change, and that
        // listener is then replaced by the cluster manager, so the setup runs once.
        if( isRestored ){
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    mClusterManager = new ClusterManager<>(DisplayMap.this, mMap);
                    // Clusters are computed by PixelBasedAlgorithm over this map.
                    mClusterManager.setAlgorithm(new PixelBasedAlgorithm(mMap));
                    mClusterManager.setOnClusterItemClickListener(DisplayMap.this);
                    mClusterManager.setOnClusterClickListener(DisplayMap.this);

                    mClusterRenderer = new CustomMarkerRenderer(DisplayMap.this, mMap, mClusterManager);
                    // The renderer starts with the current filter, which may already hold a
                    // restored value.
                    mClusterRenderer.setFuelTypesFilter( fuelTypesFilter );
                    mClusterManager.setRenderer(mClusterRenderer);

                    // From here the cluster manager reclusters on camera moves and routes marker
                    // taps to onClusterClick and onClusterItemClick.
                    mMap.setOnCameraChangeListener(mClusterManager);
                    mMap.setOnMarkerClickListener(mClusterManager);


                    // Set before draining, so addRoute and addStation add to the map instead of
                    // pushing items back into the queues.
                    isMapSetUp = true;

                    while (!routesQueue.isEmpty()) {
                        addRoute(routesQueue.remove());
                    }
                    while (!stationsQueue.isEmpty()) {
                        addStation(stationsQueue.remove());
                    }

                    // isResponseLoaded is already true from onRestoreInstanceState, so this
                    // computes statistics and clusters; camera framing is skipped because
                    // isRestored is set.
                    onMapSetupAndResponseLoaded();

                    if( stationToRestore != null ){
                        // Now the renderer exists, so the restored station's marker is redrawn as
                        // well.
                        displayStationDetails( stationToRestore, false, true );
                    }
                }
            });
        }else{
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    // A fresh start jumps to App.PolandBounds with 10 px padding; the listener is
                    // cleared at once and later replaced by the cluster manager.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds( App.PolandBounds, 10 ) );
                    mMap.setOnCameraChangeListener( null );

                    mClusterManager = new ClusterManager<>(DisplayMap.this, mMap);
                    mClusterManager.setAlgorithm(new PixelBasedAlgorithm(mMap));
                    mClusterManager.setOnClusterItemClickListener(DisplayMap.this);
                    mClusterManager.setOnClusterClickListener(DisplayMap.this);

                    mClusterRenderer = new CustomMarkerRenderer(DisplayMap.this, mMap, mClusterManager);
                    mClusterRenderer.setFuelTypesFilter( fuelTypesFilter );
                    mClusterManager.setRenderer(mClusterRenderer);

                    mMap.setOnCameraChangeListener(mClusterManager);
                    mMap.setOnMarkerClickListener(mClusterManager);

                    isMapSetUp = true;

                    while (!routesQueue.isEmpty()) {
                        addRoute(routesQueue.remove());
                    }
                    while (!stationsQueue.isEmpty()) {
                        addStation(stationsQueue.remove());
                    }

                    // If the server response has already arrived, this frames and clusters;
                    // otherwise onResponseLoaded calls it later.
                    onMapSetupAndResponseLoaded();
                }
            });
        }
    }

    public static DisplayMap getInstance(){
        return instance;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.display_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;

        switch (item.getItemId()) {
            case R.id.action_change_fuels:
                // Request code 2 is matched in onActivityResult to apply the chosen fuel types.
                startActivityForResult( new Intent(this, SelectFuelTypesActivity.class), 2);
                rc = true;
                break;
            case R.id.action_add_station:
                // Started without waiting for a result.
                startActivity( new Intent(this, AddStation.class));
                rc = true;
                break;
            case R.id.action_invite_friends:
                App.inviteFriends( this );
                rc = true;
                break;
            case R.id.action_feedback:
                // Feedback dialog with localised title, hints and buttons and its powered-by line
                // hidden.
                Doorbell d = App.createDoorbell(this);
                d.setPoweredByVisibility(View.GONE);
                d.setTitle( R.string.action_feedback );
                d.setMessageHint( getResources().getString( R.string.suggestion_message_hint ) );
                d.setEmailHint( getResources().getString( R.string.suggestion_email_hint ) );
                d.setPositiveButtonText( getResources().getString( R.string.ok ) );
                d.setNegativeButtonText( getResources().getString( R.string.cancel ) );
                d.show();
                rc = true;
                break;
            case R.id.action_tos:
                App.showTOS(this);
                rc = true;
                break;
            case R.id.action_about:
                App.showAbout(this);
                rc = true;
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    public void addStation(Station station) {

        // stations keeps every station, while the cluster manager receives only those that pass
        // the filter; new items are drawn on the next cluster() call.
        if (isMapSetUp) {
            stations.add( station );

            if( stationMatchFilters( station ) ){
                mClusterManager.addItem(station);

                // Only stations that pass the filter widen the area the camera is framed to.
                stationsAndRoutesBoundsBuilder.include(station.location);
            }
        }else{
            stationsQueue.add(station);
        }

    }

    public void addRoute(Route route) {

        // Routes are not filtered; each one becomes a polyline as soon as the map is set up.
        if (isMapSetUp) {

            routes.add( route );

            // Decodes the route's encoded polyline string into the list of points to draw.
            List<LatLng> latLngs = PolyUtil.decode(route.encodedPolyline);

            mMap.addPolyline(new PolylineOptions().addAll(latLngs)
                    .width(5)
                    .color(getResources().getColor(R.color.route_polyline)));

            // The route's own bounds, not the decoded points, widen the framing area.
            stationsAndRoutesBoundsBuilder.include(route.bounds.northeast);
            stationsAndRoutesBoundsBuilder.include(route.bounds.southwest);
        }else{
            routesQueue.add(route);
        }
    }

    /**
     * The camera's projection as it is now, null before the map is ready. runOnUiThread runs the
     * read immediately only on the UI thread; from another thread the read is posted, and the
     * caller waits up to one second for it.
     */
    public Projection getProjection(){
        final ConditionVariable read = new ConditionVariable();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                projection = mMap == null ? null : mMap.getProjection();
                read.open();
            }
        });
        // Returns as soon as the runnable opens the condition, or after 1000 ms; on timeout the
        // field keeps its earlier value, which is returned.
        read.block(1000);
        return projection;
    }

    @Override
    public boolean onClusterItemClick(Station station) {

        displayStationDetails( station );

        // Returning true consumes the tap, so the map's default marker handling does not run.
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<Station> stationCluster) {

        int animationDuration = 400;

        float currentZoom = mMap.getCameraPosition().zoom;
        int zoomTreshold = 30;
        float minZoom = 9.0f;

        // Large or distant clusters zoom in one level, the rest are fitted whole. Example: 31
        // stations at zoom 12 move to zoom 13 centred on the cluster; 10 stations at zoom 8 also
        // step up one because zoom is below 9; 10 stations at zoom 11 are fitted within 110 px
        // padding over 400 ms.
        if (stationCluster.getSize() > zoomTreshold || currentZoom < minZoom) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(stationCluster.getPosition(), currentZoom + 1), 200, null);
        } else {

            LatLngBounds.Builder clusteredStationsBoundsBuilder = new LatLngBounds.Builder();

            for (Station station : stationCluster.getItems())
                clusteredStationsBoundsBuilder.include(station.location);

            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(clusteredStationsBoundsBuilder.build(), MAP_PADDING), animationDuration, null);
        }

        return true;
    }

    public void onResponseLoaded(SearchService.Response result) {
        // Hides the action bar's indeterminate progress indicator whether the response succeeded
        // or not.
        setSupportProgressBarIndeterminateVisibility(false);

        if (result != null) {

            // Fails when the status is not "ok" in any letter case, or whenever an error object is
            // present, even alongside an ok status.
            if (!result.status.toLowerCase().equals("ok") || result.error != null) {

                if( result.error != null ){
                    App.showLongErrorToast(result.error.message);
                }else{
                    App.showShortErrorToast("Unknown error");
                }

                // Any failed or missing response closes the activity after the toast.
                finish();
            } else {
                // If the map is not set up yet, the gate below does nothing and the camera-change
                // setup calls it again later.
                isResponseLoaded = true;
                onMapSetupAndResponseLoaded();
            }

        } else {
            App.showLongErrorToast("Wrong response from server");
            finish();
        }
    }

    private void onMapSetupAndResponseLoaded() {

        // Reached from both onResponseLoaded and the map setup; whichever finishes second does the
        // work.
        if (isResponseLoaded && isMapSetUp) {

            if (!isRestored) {
                try{
                    // The first build only tests for an empty builder; if nothing was included it
                    // throws, the catch skips framing, and the camera stays where it was.
                    stationsAndRoutesBoundsBuilder.build();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(stationsAndRoutesBoundsBuilder.build(), MAP_PADDING));
                }catch (Exception e){
                }
            }

            // Computed before cluster() so the renderer already holds the price range and count
            // when markers are drawn.
            setStationsStatistics();

            mClusterManager.cluster();

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri){
        //you can leave it empty
    }

    public void displayStationDetails( Station station ){
        // Taps and activity results use the animated form with marker redraws.
        displayStationDetails( station, true, true );
    }

    public void displayStationDetails( final Station station, boolean withAnimation, boolean changeMarkers ){

        // Nothing happens when the same station is already displayed or the map does not exist
        // yet.
        if( station != displayedStation && mMap != null ){

            Station previousStation = displayedStation;

            displayedStation = station;

            // Both the old and new markers are redrawn after displayedStation changes; restoring
            // passes false because the renderer may not exist yet.
            if( changeMarkers ){
                if( previousStation != null ){
                    mClusterRenderer.drawStationMarker( previousStation );
                }
                mClusterRenderer.drawStationMarker( station );
            }

            final View detailsContainer = findViewById(R.id.station_details_container);

            // The panel slides in only when none was showing; switching stations or restoring
            // leaves it in place and just pans.
            if( withAnimation && previousStation == null ){

                // INVISIBLE keeps the panel in layout so it is measured, while it stays hidden
                // until moved offscreen.
                detailsContainer.setVisibility( View.INVISIBLE );

                ViewTreeObserver vto = detailsContainer.getViewTreeObserver();

                // Panel and map sizes are known only after layout, so the work waits for the next
                // global layout pass.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        View mapView = findViewById(R.id.map);

                        int mapWidth = mapView.getWidth();
                        int mapHeight = mapView.getHeight();

                        final int detailsHeight = detailsContainer.getMeasuredHeight();
                        final int detailsWidth = detailsContainer.getMeasuredWidth();

                        if( isLandscape ){
                            // The panel starts fully offscreen: left by its width in landscape,
                            // below by its height in portrait.
                            detailsContainer.setTranslationX( -detailsWidth );
                        }else{
                            detailsContainer.setTranslationY( detailsHeight );
                        }

                        detailsContainer.setVisibility( View.VISIBLE );

                        Point stationPoint = mMap.getProjection().toScreenLocation(station.location);
                        int mapOffsetX = stationPoint.x;
                        int mapOffsetY = stationPoint.y;

                        // Scroll the station to the centre of the part of the map not covered by the details
                        if( isLandscape ){
                            // Example, landscape: map width 1000, panel width 400, station at x
                            // 900 gives 900 - (300 + 400) = 200, so a 200 px scroll puts it at x
                            // 700, the middle of the uncovered 400 to 1000 span.
                            mapOffsetX -= (mapWidth - detailsWidth)/2 + detailsWidth;
                            mapOffsetY -= mapHeight/2;
                        }else{
                            mapOffsetX -=mapWidth/2;
                            // Example, portrait: map height 1600, panel height 600, station at y
                            // 1200 gives 1200 - 500 = 700, moving it to y 500, the middle of the
                            // uncovered 0 to 1000 span.
                            mapOffsetY -= (mapHeight - detailsHeight)/2;
                        }

                        mMap.animateCamera(CameraUpdateFactory.scrollBy(mapOffsetX, mapOffsetY), 200, null);

                        // One animated value drives both map padding and panel translation over
                        // 200 ms, so the padding edge follows the panel edge.
                        ValueAnimator animator = new ValueAnimator();
                        animator.setDuration( 200 );
                        animator.setInterpolator( new DecelerateInterpolator() );

                        if( isLandscape ){

                            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    mMap.setPadding((Integer) animation.getAnimatedValue(), 0, 0, 0);
                                    // Example: with panel width 400 and value 150, left padding is
                                    // 150 and translationX is -250.
                                    detailsContainer.setTranslationX( (int) animation.getAnimatedValue() - detailsWidth );
                                }
                            } );
                            animator.setIntValues( 0, detailsWidth );
                        }else{
                            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    mMap.setPadding(0, 0, 0, (int) animation.getAnimatedValue());
                                    detailsContainer.setTranslationY(detailsHeight - (int) animation.getAnimatedValue());
                                }
                            } );
                            animator.setIntValues( 0, detailsHeight );
                        }

                        animator.start();

                        // Ensure you call it only once
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            // Below API level 16 only the older method name exists.
                            detailsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            detailsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }else{

                ViewTreeObserver vto = detailsContainer.getViewTreeObserver();

                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Without the slide, padding is set at once to the panel size and the
                        // camera centres the station in the uncovered area.
                        detailsContainer.setVisibility( View.VISIBLE );

                        if( isLandscape ){
                            int detailsWidth = detailsContainer.getMeasuredWidth();
                            mMap.setPadding(detailsWidth, 0, 0, 0);
                        }else{
                            int detailsHeight = detailsContainer.getMeasuredHeight();
                            mMap.setPadding(0, 0, 0, detailsHeight);
                        }
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(station.location), 200, null);

                        // Ensure you call it only once
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            detailsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            detailsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }

            DisplayStationFragment detailsFragment = (DisplayStationFragment)getFragmentManager()
                    .findFragmentById(R.id.station_details);

            // The panel's contents come from the station-details fragment declared in the layout.
            detailsFragment.displayStation( station );
        }
    }

    public void hideStationDetails(){

        final View detailsContainer = findViewById( R.id.station_details_container );

        Station previousStation = displayedStation;
        // Cleared before the redraw, so the old marker is drawn as not displayed, and the next
        // displayStationDetails call slides the panel in again.
        displayedStation = null;

        if( previousStation != null ){
            mClusterRenderer.drawStationMarker( previousStation );
        }

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateInterpolator());

        if( isLandscape ){

            // Uses the size from the last layout; the animation reverses the slide-in from full
            // size down to 0.
            final int detailsWidth = detailsContainer.getMeasuredWidth();

            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mMap.setPadding((Integer) animation.getAnimatedValue(), 0, 0, 0);
                    detailsContainer.setTranslationX( (int) animation.getAnimatedValue() - detailsWidth);
                }
            } );

            animator.setIntValues( detailsWidth, 0 );

        }else{

            final int detailsHeight = detailsContainer.getMeasuredHeight();

            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mMap.setPadding(0, 0, 0, (int) animation.getAnimatedValue() );
                    detailsContainer.setTranslationY( detailsHeight - (int) animation.getAnimatedValue() );
                }
            } );

            animator.setIntValues( detailsHeight, 0 );

        }

        // GONE is applied only after the slide ends, so the panel stays visible while it moves out
        // and then leaves the layout.
        animator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                detailsContainer.setVisibility(View.GONE);
            }
        });

        animator.start();
    }

    public Station getHighlightedStation(){
        // Null while no details panel is shown.
        return displayedStation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // A station returned under SelectPriceAdditionMethodActivity.EXTRA_STATION is
                // opened in the details panel.
                if( resultCode == RESULT_OK ){
                    Station station = data.getParcelableExtra( SelectPriceAdditionMethodActivity.EXTRA_STATION );
                    if( station != null ){
                        displayStationDetails( station );
                    }
                }
                break;
            case 2:
                // The fuel types chosen from the menu's request become the new filter.
                if (resultCode == RESULT_OK) {
                    Station.FuelTypes fuelTypes = new Station.FuelTypes( data.<FuelType>getParcelableArrayListExtra( SelectFuelTypesActivity.RESULT_FUEL_TYPES ) );
                    setDisplayedFuelTypes(fuelTypes);
                }
                break;
            default:
                // Any other request code is forwarded to App.fbCallbackManager.
                App.fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setDisplayedFuelTypes( Station.FuelTypes fuelTypes ){

        // Stored even before setup, so the renderer created in onMapReady receives it.
        fuelTypesFilter = fuelTypes;

        if( isMapSetUp ){

            mClusterRenderer.setFuelTypesFilter( fuelTypes );
            setStationsStatistics();

            // The cluster contents are rebuilt from the full stations list, so previously hidden
            // stations can reappear.
            mClusterManager.clearItems();
            for( Station station : stations ){
                if( stationMatchFilters( station ) ){
                    mClusterManager.addItem( station );
                }
            }
            mClusterManager.cluster();
        }
    }

    private boolean stationMatchFilters( Station station ){

        // An empty filter lets every station through.
        if( fuelTypesFilter.size() == 0 )
            return true;

        for( FuelType fuelType : fuelTypesFilter ){
            // A station passes if it offers any filtered type. Example: filter {A, B} accepts a
            // station with {B, C} and rejects one with only {C}.
            if( station.fuel_types.contains( fuelType ) )
                return true;
        }
        return false;
    }

    private void setStationsStatistics(){
        BigDecimal minPrice = null;
        BigDecimal maxPrice = null;

        int stationsWithPrice = 0;
        for( Station station : stations ){
            if( stationMatchFilters( station ) ) {
                // Each matching station's lowest price among the filtered fuel types; stations
                // without such a price are not counted.
                BigDecimal price = station.minPrice( fuelTypesFilter );

                if( price != null ){
                    stationsWithPrice++;
                    // Example: prices 5.10, 4.90 and null give min 4.90, max 5.10 and a count of
                    // 2; compareTo ignores scale, so 5.1 and 5.10 compare equal.
                    if( minPrice == null || price.compareTo( minPrice ) < 0 ){
                        minPrice = price;
                    }
                    if( maxPrice == null || price.compareTo( maxPrice ) > 0 ){
                        maxPrice = price;
                    }
                }
            }
        }

        // Both bounds stay null when no matching station has a price.
        mClusterRenderer.setMinMaxPrice( minPrice, maxPrice );
        mClusterRenderer.setNumberOfStationsWithPrice( stationsWithPrice );
    }
}
