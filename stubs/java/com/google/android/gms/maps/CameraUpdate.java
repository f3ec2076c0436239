package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for a camera update of Google's Maps SDK, which needs Google Play services (absent
 * here). A move that GoogleMap applies to its camera position; made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    /**
     * Works out the new camera position from the current one and the screen density of the map.
     */
    interface Move {
        CameraPosition apply(CameraPosition current, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
