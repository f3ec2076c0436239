package pupa.android.adapters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import pupa.android.R;
import pupa.android.database.entity.HistorySearch;

/**
 * Lists store search history rows followed by server results. The typed query is shown in bold
 * inside each row; only history rows (not from the server) can be removed.
 */
public class SearchStoreAdapter extends ListAdapter<HistorySearch, SearchStoreAdapter.ItemViewHolder> {

    private final HistoryClickHandler mClickListener;

    /**
     * Starts empty, so texts are shown plain until a query is set.
     */
    private String mQuery = "";

    public SearchStoreAdapter(@NonNull HistorySearchDiffCallback diffCallback, HistoryClickHandler clickListener) {
        super(diffCallback);
        mClickListener = clickListener;
    }

    /**
     * Sets the text to highlight; rows show it on their next bind.
     *
     * @param query text typed by the user, matched ignoring case
     */
    public void setQuery(String query) {
        // A null query counts as empty, because highlight checks it with TextUtils.isEmpty.
        mQuery = query;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_history, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        HistorySearch item = getItem(position);
        holder.textTextView.setText(highlight(item.getText()));
        // Visibility is set both ways because a recycled row may last have shown the other kind of
        // item.
        holder.removeButton.setVisibility(item.isFromServer() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));
        // Both positions are read at tap time, so they point to where the row is now.
        holder.removeButton.setOnClickListener(view -> mClickListener.onRemoveItemClick(holder.getAdapterPosition()));
    }

    /**
     * Makes every occurrence of the query in the text bold, ignoring case.
     */
    private CharSequence highlight(String text) {
        if (TextUtils.isEmpty(mQuery) || TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // length is at least 1 here because of the check above, so the loop always moves forward.
        int length = mQuery.length();
        // The last start checked is text.length() - length. For example, "bc" in "abc" is tried at
        // 0 and 1.
        for (int i = 0; i + length <= text.length(); i++) {
            if (text.regionMatches(true, i, mQuery, 0, length)) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumps to the end of the match, so matches never overlap. For example, "aa" in
                // "AAAA" bolds 0-2 and 2-4, but not 1-3.
                i += length - 1;
            }
        }
        return spannable;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final MaterialTextView textTextView;
        private final MaterialButton removeButton;

        ItemViewHolder(View itemView) {
            super(itemView);
            textTextView = itemView.findViewById(R.id.text);
            removeButton = itemView.findViewById(R.id.remove_button);
        }
    }
}
