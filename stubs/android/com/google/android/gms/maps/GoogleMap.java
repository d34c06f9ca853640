// Stand-in for Google Play services' GoogleMap (it draws nothing): keeps camera, markers and polylines.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera updates apply at once; every camera change, including the first one once the view is laid
 * out with a non-zero size, reaches the listener later through the main looper. A tap (ACTION_UP)
 * on the view picks the nearest visible marker within 24dp of it.
 */
public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float TAP_RADIUS_DP = 24;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    volatile CameraPosition camera = new CameraPosition(new LatLng(52.0, 19.0), 2, 0, 0);
    private View view;
    private float density = 1;
    private boolean laidOut;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    /** Called by MapFragment with each view it creates. */
    void attach(View mapView) {
        view = mapView;
        density = mapView.getResources().getDisplayMetrics().density;
        mapView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!laidOut && right > left && bottom > top) {
                laidOut = true;
                postCameraChange();
            }
        });
        mapView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                tap(event.getX(), event.getY());
            }
            return true;
        });
    }

    boolean hasView() {
        return view != null;
    }

    /** Nothing is drawn, so there is no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        return new Projection(camera, width, height, padding.clone(), density);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(getProjection());
        camera = new CameraPosition(next.target, Math.max(2f, Math.min(21f, next.zoom)), 0, 0);
        postCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Jumps at once; the callback's onFinish follows the camera change on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(callback::onFinish);
        }
    }

    /** The camera target stays put and is shown at the centre of the padded view. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Reports the camera as it is now, to whichever listener is set when the message runs. */
    private void postCameraChange() {
        final CameraPosition position = camera;
        handler.post(() -> {
            OnCameraChangeListener listener = cameraChangeListener;
            if (listener != null) {
                listener.onCameraChange(position);
            }
        });
    }

    /** Clicks the nearest visible marker within reach, the last added one on ties. */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        double best = Math.pow(TAP_RADIUS_DP * density, 2);
        Marker tapped = null;
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            double distance = Math.pow(point.x - x, 2) + Math.pow(point.y - y, 2);
            if (marker.isVisible() && distance <= best) {
                best = distance;
                tapped = marker;
            }
        }
        OnMarkerClickListener listener = markerClickListener;
        if (tapped != null && (listener == null || !listener.onMarkerClick(tapped))) {
            moveCamera(CameraUpdateFactory.newLatLng(tapped.getPosition()));
        }
    }
}
