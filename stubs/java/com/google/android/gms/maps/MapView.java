package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map view of Google's Maps SDK, which needs Google Play services (absent
 * here), so the real view would never report its map ready. A plain view, usable from layouts,
 * holding one GoogleMap: getMapAsync hands it over on the main thread as soon as the caller's
 * current step is done, and the camera position is kept in the saved instance state.
 */
public class MapView extends FrameLayout {

    private static final String CAMERA_KEY = "MapViewCamera";

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(context.getResources().getDisplayMetrics().density);
    }

    /**
     * Restores the camera position that onSaveInstanceState kept, if any.
     */
    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4])));
        }
    }

    /**
     * Hands the map to the callback once the current main-thread step has returned, as a real
     * map view does when its map has loaded; nothing is handed over after onDestroy.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * These lifecycle calls do nothing here, while the real view needs them passed on to run its
     * map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(CAMERA_KEY, new double[] {
                camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
    }
}
