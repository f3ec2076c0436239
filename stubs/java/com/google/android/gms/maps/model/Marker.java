package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker of Google's Maps SDK, which needs Google Play services (absent here).
 * A pin that GoogleMap.addMarker placed, with its position, icon and the tag the caller gives it.
 */
public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
