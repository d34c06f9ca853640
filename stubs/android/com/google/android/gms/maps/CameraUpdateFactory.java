// Stand-in for Google Play services' CameraUpdateFactory (it draws nothing): builds camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Keeps the zoom. */
    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition apply(Projection p) {
                return new CameraPosition(target, p.camera.zoom, 0, 0);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(Projection p) {
                return new CameraPosition(target, zoom, 0, 0);
            }
        };
    }

    /** Moves the target by screen pixels: positive x goes east, positive y goes south. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            CameraPosition apply(Projection p) {
                LatLng target = p.toLatLng(p.centerX + xPixel, p.centerY + yPixel);
                return new CameraPosition(target, p.camera.zoom, 0, 0);
            }
        };
    }

    /**
     * Centres the bounds at the largest zoom at which they fit the padded view less padding pixels
     * on every side. Throws IllegalStateException when the map view has no size yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(Projection p) {
                if (p.width == 0 || p.height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured"
                            + " for the map view. Wait until layout has occurred.");
                }
                double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
                double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
                if (spanLng < 0) {
                    spanLng += 360;
                }
                double fitWidth = Math.max(1, p.width - p.paddingLeft - p.paddingRight - 2 * padding);
                double fitHeight = Math.max(1, p.height - p.paddingTop - p.paddingBottom - 2 * padding);
                double pixelsPerDegree = Math.min(fitWidth / spanLng, fitHeight / spanLat);
                float zoom = Double.isInfinite(pixelsPerDegree) ? 15
                        : (float) (Math.log(pixelsPerDegree * 360 / (256 * p.density)) / Math.log(2));
                return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
            }
        };
    }
}
