/*
 * Callbacks handing a store name or city name to the host.
 */
package pupa.android.fragments;

public interface OnSearchInteractionListener {
    void onSearchByStoreName(String storeName);
    void onSearchByCity(String cityName);
}
