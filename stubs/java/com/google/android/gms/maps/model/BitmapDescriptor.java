package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the marker image of Google's Maps SDK, which needs Google Play services (absent
 * here). Holds its own copy of the image, so the caller may recycle the bitmap it came from.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
