/*
 * Callback through which a host hands over the current user location.
 */
package pupa.android.fragments;

import android.location.Location;

public interface OnLegacyOrArchiveProductDetailsInteractionListener {
    Location getUserLocation();
}
