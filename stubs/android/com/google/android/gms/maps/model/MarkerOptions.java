// Stand-in for Google Play services' MarkerOptions (it draws nothing): what GoogleMap.addMarker copies.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Nothing is drawn, so the anchor has no effect: taps are matched against the position. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
