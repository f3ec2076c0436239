/*
 * Binds Store items held by a ListAdapter into item_store rows. Lists handed to the adapter are
 * compared with StoreDiffCallback on a background thread, and only the rows that changed are
 * rebound. Each row shows the store's marker number, name and full address, and reports a tap with
 * its current position.
 */
package pupa.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import pupa.android.R;
import pupa.android.models.Store;

/**
 * Lists stores with the index drawn on their map marker, their name and address; a row tap is
 * forwarded with its position.
 */
public class StoreAdapter extends ListAdapter<Store, StoreAdapter.ItemViewHolder> {

    /**
     * Position comes from getAdapterPosition at click time.
     */
    public interface StoreClickHandler {
        void onItemClick(int position);
    }

    private final StoreClickHandler mClickListener;

    public StoreAdapter(@NonNull StoreDiffCallback diffCallback, StoreClickHandler clickListener) {
        super(diffCallback);
        mClickListener = clickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_store, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Store item = getItem(position);
        // String.valueOf is needed because setText with a bare int would be taken as a string
        // resource id. An index of 3 shows the text "3".
        holder.indexTextView.setText(String.valueOf(item.getIndex()));
        holder.nameTextView.setText(item.getName());
        holder.addressTextView.setText(item.getFullAddress());
        // As in the other adapters, the position is read at tap time, so a row shifted by a later
        // list diff reports its new place.
        holder.itemView.setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));
    }

    /**
     * Finds the three text views once per inflated row; binds only set their text.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final MaterialTextView indexTextView;
        private final MaterialTextView nameTextView;
        private final MaterialTextView addressTextView;

        ItemViewHolder(View itemView) {
            super(itemView);
            indexTextView = itemView.findViewById(R.id.index);
            nameTextView = itemView.findViewById(R.id.name);
            addressTextView = itemView.findViewById(R.id.address);
        }
    }
}
