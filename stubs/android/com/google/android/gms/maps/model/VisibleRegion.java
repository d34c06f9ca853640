// Stand-in for Google Play services' VisibleRegion (it draws nothing): the corners of the map view.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /** Built by Projection.getVisibleRegion. */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
