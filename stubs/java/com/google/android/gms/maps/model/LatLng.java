package com.google.android.gms.maps.model;

/**
 * Stand-in for the point type of Google's Maps SDK, which needs Google Play services (absent
 * here). A latitude and longitude in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Unlike the SDK, latitude is not clamped and longitude is not wrapped.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
