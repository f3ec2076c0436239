package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the marker image factory of Google's Maps SDK, which needs Google Play services
 * (absent here). Copies the given bitmap into a descriptor.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(image.getConfig(), false));
    }
}
