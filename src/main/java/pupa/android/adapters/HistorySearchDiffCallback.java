/*
 * Diffs search-history entries for a ListAdapter, treating the search text together with its
 * server-or-local origin as the item's identity.
 */
package pupa.android.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import pupa.android.database.entity.HistorySearch;

public class HistorySearchDiffCallback extends DiffUtil.ItemCallback<HistorySearch> {

    @Override
    public boolean areItemsTheSame(@NonNull HistorySearch oldItem, @NonNull HistorySearch newItem) {
        // The same text coming from the server and from local history counts as two distinct
        // items. The old item's text has to be non-null, since equals is called on it directly.
        return oldItem.getText().equals(newItem.getText()) &&
                oldItem.isFromServer() == newItem.isFromServer();
    }

    @Override
    public boolean areContentsTheSame(@NonNull HistorySearch oldItem, @NonNull HistorySearch newItem) {
        // Also compares the date and the search-by-name flag, so repeating a saved search with a
        // new date rebinds the row in place.
        return (newItem.isFromServer() == oldItem.isFromServer() &&
                Objects.equals(newItem.getText(), oldItem.getText()) &&
                Objects.equals(newItem.getDate(), oldItem.getDate()) &&
                Objects.equals(newItem.isSearchByName(), oldItem.isSearchByName()));
    }
}
