package com.google.android.gms.maps.model;

/**
 * Stand-in for the marker options of Google's Maps SDK, which needs Google Play services (absent
 * here). Collects the position and icon of a marker to add with GoogleMap.addMarker.
 */
public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
