/*
 * Shows related products as a title, a plain-text subtitle and an optional image, from a list held
 * directly rather than diffed. setList swaps the reference without notifying, so the RecyclerView
 * sees new contents only after a notify call or a fresh layout. getItemCount has no null check, so
 * setList needs a non-null list.
 */
package pupa.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import pupa.android.R;
import pupa.android.models.LegacyOrArchiveProductRelated;

public class RelatedProductsAdapter extends RecyclerView.Adapter<RelatedProductsAdapter.ViewHolder> {

    /**
     * Starts empty, so the adapter reports zero rows until setList is called.
     */
    private List<LegacyOrArchiveProductRelated> mProducts = new ArrayList<>();
    private final DrawableCrossFadeFactory mDrawableCrossFadeFactory;

    public RelatedProductsAdapter(){
        mDrawableCrossFadeFactory = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
    }

    /**
     * Stores the reference it is given, not a copy.
     */
    public void setList(List<LegacyOrArchiveProductRelated> products){
        mProducts = products;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_related, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LegacyOrArchiveProductRelated item = mProducts.get(position);
        holder.mTitle.setText(item.getTitle());
        // The subtitle is HTML flattened to plain text and trimmed, so neither the markup nor the
        // trailing line breaks that fromHtml adds after block tags reach the view.
        String text = HtmlCompat.fromHtml(item.getSubtitle(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
        holder.mSubtitle.setText(text);
        // A null image collapses the view. The VISIBLE branch restores it on a recycled holder
        // that had hidden it.
        if(item.getImage() != null){
            holder.mImage.setVisibility(View.VISIBLE);
            Glide.with(holder.itemView.getContext())
                    .load(item.getImage())
                    .placeholder(R.drawable.image_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade(mDrawableCrossFadeFactory))
                    .into(holder.mImage);
        }else{
            holder.mImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    /**
     * Finds the three views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        final MaterialTextView mTitle;
        final MaterialTextView mSubtitle;
        final ImageView mImage;
        ViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);
            mImage = itemView.findViewById(R.id.image);
        }
    }
}
