package com.google.android.gms.maps;

/**
 * Stand-in for the map-ready callback of Google's Maps SDK, which needs Google Play services
 * (absent here). MapView.getMapAsync hands its GoogleMap to it.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
