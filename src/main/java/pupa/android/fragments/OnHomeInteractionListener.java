/*
 * Callback through which a host receives an int menu selection.
 */
package pupa.android.fragments;

public interface OnHomeInteractionListener {
    void onHomeMenuSelection(int selection);
}
