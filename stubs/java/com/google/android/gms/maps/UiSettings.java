package com.google.android.gms.maps;

/**
 * Stand-in for the UI settings of Google's Maps SDK, which needs Google Play services (absent
 * here). Keeps which map controls are on; the stand-in map draws none of them.
 */
public final class UiSettings {

    private boolean mapToolbarEnabled = true;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
