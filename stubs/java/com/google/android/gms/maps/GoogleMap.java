package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the map of Google's Maps SDK, which needs Google Play services (absent here).
 * Keeps the markers added to it and a camera position that each camera update moves at once
 * (an animated move ends where it would end on a real map). Nothing is drawn; a tap on a
 * marker is made with performMarkerClick.
 */
public final class GoogleMap {

    /**
     * Told when a marker is tapped; returning true means the default behaviour (centring the
     * camera on the marker) is not wanted.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final float density;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0, 0);
    private OnMarkerClickListener onMarkerClickListener;

    /**
     * @param density screen density of the map's view, to turn pixel sizes into dp
     */
    GoogleMap(float density) {
        this.density = density;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.move.apply(cameraPosition, density);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The markers on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Taps a marker on the map: the click listener is told, and unless it consumes the tap the
     * camera centres on the marker.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map");
        }
        // Only the camera move of the default is done here; the real map also opens the marker's
        // info window.
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        }
    }
}
