// Stand-in for Google Play services' CameraUpdate (it draws nothing): a camera change the map applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The new camera, given the map's current projection; GoogleMap clamps the zoom. */
    abstract CameraPosition apply(Projection current);
}
