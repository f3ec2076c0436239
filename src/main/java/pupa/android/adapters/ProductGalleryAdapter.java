/*
 * Shows a strip of product images from a plain list, without diffing. setList replaces the list
 * reference but does not notify the RecyclerView, so new images appear only after the caller calls
 * a notify method or a fresh layout runs. Entries with a null URL produce a cell whose image is
 * collapsed.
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

import java.util.ArrayList;
import java.util.List;

import pupa.android.R;
import pupa.android.models.LegacyOrArchiveProductImage;

public class ProductGalleryAdapter extends RecyclerView.Adapter<ProductGalleryAdapter.ViewHolder> {

    /**
     * Starts as an empty list rather than null, so the adapter reports zero items before setList
     * is called.
     */
    private List<LegacyOrArchiveProductImage> mImages = new ArrayList<>();
    private final DrawableCrossFadeFactory mDrawableCrossFadeFactory;

    public ProductGalleryAdapter(){
        this.mDrawableCrossFadeFactory = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to that list show up on the next
     * bind. A null list is accepted and reported as empty by getItemCount.
     */
    public void setList(List<LegacyOrArchiveProductImage> images){
        mImages = images;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gallery, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LegacyOrArchiveProductImage item = mImages.get(position);
        // A null URL hides the image with GONE. The VISIBLE branch undoes that when a recycled
        // holder gets an item that has a URL.
        if(item.getUrl() != null){
            holder.mImage.setVisibility(View.VISIBLE);
            // The load is tied to the item view's context, so Glide follows that context's
            // lifecycle.
            Glide.with(holder.itemView.getContext())
                    .load(item.getUrl())
                    .placeholder(R.drawable.image_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade(mDrawableCrossFadeFactory))
                    .into(holder.mImage);
        }else{
            holder.mImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Guards against the null list that setList can store by reporting zero items.
        return mImages == null ? 0 : mImages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImage;
        ViewHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.image);
        }
    }
}
