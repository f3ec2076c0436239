package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the camera update factory of Google's Maps SDK, which needs Google Play services
 * (absent here). Builds the camera moves the app asks for; fitting bounds uses the Web Mercator
 * projection, where the whole world is 256 dp wide at zoom 0 and doubles with each zoom level.
 */
public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((current, density) -> cameraPosition);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, density) ->
                new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing));
    }

    /**
     * Centres the bounds in a width x height pixel map, with padding pixels kept clear on each
     * edge, at the largest zoom that shows them all, facing north with no tilt. When the padding
     * leaves no room, the camera only centres on the bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, density) -> {
            double north = mercatorY(bounds.northeast.latitude);
            double south = mercatorY(bounds.southwest.latitude);
            double centerLat = Math.toDegrees(Math.atan(Math.sinh((north + south) / 2)));
            LatLng center = new LatLng(centerLat, (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            float zoom = current.zoom;
            double usableWidth = (width - 2 * padding) / density;
            double usableHeight = (height - 2 * padding) / density;
            if (usableWidth > 0 && usableHeight > 0) {
                // Share of the world's width and height that the bounds span.
                double lngShare = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                double latShare = (north - south) / (2 * Math.PI);
                double zoomByWidth = Math.log(usableWidth / 256 / lngShare) / Math.log(2);
                double zoomByHeight = Math.log(usableHeight / 256 / latShare) / Math.log(2);
                zoom = clampZoom((float) Math.min(zoomByWidth, zoomByHeight));
            }
            return new CameraPosition(center, zoom, 0, 0);
        });
    }

    /**
     * Web Mercator y of a latitude, in radians of the world's height (0 at the equator).
     */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
