/*
 * Callbacks for a host to show errors, toggle loading and supply location.
 */
package pupa.android.fragments;

import android.location.Location;

public interface OnProductDetailsInteractionListener {
    void showConnectionError();

    void startLoading();

    void stopLoading();

    Location getUserLocation();
}
