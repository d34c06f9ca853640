// Stand-in for Google Play services' UiSettings (it draws nothing, so no controls are shown).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
