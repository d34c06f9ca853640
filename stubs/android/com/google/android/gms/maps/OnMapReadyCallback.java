// Stand-in for Google Play services' OnMapReadyCallback (it draws nothing).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
