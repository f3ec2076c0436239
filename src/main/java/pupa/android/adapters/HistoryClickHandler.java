/*
 * Callbacks a search-history list raises, each given the tapped row's index.
 */
package pupa.android.adapters;

public interface HistoryClickHandler {
    void onItemClick(int index);
    void onRemoveItemClick(int index);
}
