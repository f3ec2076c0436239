/*
 * Feeds product search results into a RecyclerView of item_search_product rows. Each bind loads
 * the product image with Glide behind a placeholder and sets the name. The row tap hands the
 * handler a position that getProductId turns back into an id. Both read the list last given to
 * setList, so they stay in step only while no other list has been set between the tap and the
 * lookup.
 */
package pupa.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import pupa.android.R;
import pupa.android.models.Product;

/**
 * Lists the products found by a search. A plain adapter: setList replaces the list and refreshes
 * every row, and a row tap is forwarded with its position.
 */
public class SearchProductAdapter extends RecyclerView.Adapter<SearchProductAdapter.ViewHolder> {

    /**
     * Position comes from getAdapterPosition at click time.
     */
    public interface SearchProductClickHandler {
        void onItemClick(int position);
    }

    /**
     * Starts empty so getItemCount is 0 before the first setList. setList stores the caller's list
     * itself rather than a copy, and a null list makes getItemCount throw a NullPointerException.
     */
    private List<Product> mProducts = new ArrayList<>();
    private final SearchProductClickHandler mClickListener;
    /**
     * Built once and reused by every bind. With cross-fade enabled the placeholder fades out while
     * the loaded image fades in, instead of the image being drawn over it.
     */
    private final DrawableCrossFadeFactory mDrawableCrossFadeFactory;

    public SearchProductAdapter(SearchProductClickHandler clickListener) {
        mClickListener = clickListener;
        mDrawableCrossFadeFactory = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
    }

    public void setList(List<Product> products) {
        mProducts = products;
        notifyDataSetChanged();
    }

    /**
     * @param position row position
     * @return id of the product shown at that position
     */
    public String getProductId(int position) {
        // The position must be within 0 to size minus one of the current list, otherwise List.get
        // throws IndexOutOfBoundsException; RecyclerView.NO_POSITION (-1) from a detached row
        // falls outside that range.
        return mProducts.get(position).getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_product, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product item = mProducts.get(position);
        // Loading into the same ImageView cancels the request left by the row this holder showed
        // before, so a recycled row does not flash an older product's image.
        Glide.with(holder.mImage)
                .load(item.getImage())
                .placeholder(R.drawable.image_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade(mDrawableCrossFadeFactory))
                .into(holder.mImage);
        holder.mName.setText(item.getName());
        // The position is read when the tap happens, not captured at bind time. A row that moved
        // since it was bound therefore reports where it is now.
        holder.itemView.setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    /**
     * Looks up the image and name views once per inflated row, so binds only set their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView mImage;
        final MaterialTextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.image);
            mName = itemView.findViewById(R.id.name);
        }
    }
}
