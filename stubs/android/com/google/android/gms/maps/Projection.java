// Stand-in for Google Play services' Projection (it draws nothing): an immutable linear screen mapping.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of the camera, view size and padding, safe to read from any thread. Both axes use
 * 256 * 2^zoom * density / 360 pixels per degree (no Mercator), and the camera target sits at the
 * centre of the padded view.
 */
public final class Projection {
    final CameraPosition camera;
    final int width;
    final int height;
    final int paddingLeft;
    final int paddingTop;
    final int paddingRight;
    final int paddingBottom;
    final float density;
    final double pixelsPerDegree;
    final double centerX;
    final double centerY;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.paddingLeft = padding[0];
        this.paddingTop = padding[1];
        this.paddingRight = padding[2];
        this.paddingBottom = padding[3];
        this.density = density;
        this.pixelsPerDegree = 256 * Math.pow(2, camera.zoom) * density / 360;
        this.centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        this.centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(centerX + (location.longitude - camera.target.longitude) * pixelsPerDegree),
                (int) Math.round(centerY - (location.latitude - camera.target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng(point.x, point.y);
    }

    LatLng toLatLng(double x, double y) {
        return new LatLng(camera.target.latitude - (y - centerY) / pixelsPerDegree,
                camera.target.longitude + (x - centerX) / pixelsPerDegree);
    }

    /** The whole view's corners (padding ignored); a view wider than the world spans all longitudes. */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = toLatLng(0, height);
        LatLng northeast = toLatLng(width, 0);
        if (width / pixelsPerDegree >= 360) {
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
