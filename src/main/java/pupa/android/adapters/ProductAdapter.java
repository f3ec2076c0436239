/*
 * Lists products as cards built from item_product rows, with ListAdapter diffing each submitted
 * list through ProductDiffCallback. Binding loads the image URL exactly as given and shows the
 * colour line and the rating bar only when the product has them. Card and delete taps are wired to
 * the ProductClickHandler. The callbacks receive the Product captured at bind time rather than a
 * position.
 */
package pupa.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import pupa.android.R;
import pupa.android.database.entity.Product;

public class ProductAdapter extends ListAdapter<Product, ProductAdapter.ItemViewHolder> {

    private final ProductClickHandler mClickListener;

    /**
     * Built once and shared by every image load, so binds do not create new factories. With
     * cross-fade enabled, the placeholder fades out while the loaded image fades in.
     */
    private final DrawableCrossFadeFactory mDrawableCrossFadeFactory;

    public ProductAdapter(@NonNull ProductDiffCallback diffCallback,
                          ProductClickHandler clickListener) {
        super(diffCallback);
        mClickListener = clickListener;
        mDrawableCrossFadeFactory = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Product item = getItem(position);
        // The image value is loaded as a complete URL, with no base prefix added.
        Glide.with(holder.image)
                .load(item.getImage())
                .placeholder(R.drawable.image_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade(mDrawableCrossFadeFactory))
                .into(holder.image);
        holder.nameTextView.setText(item.getName());
        // GONE rather than INVISIBLE, so products without a colour collapse that line. The
        // explicit VISIBLE restores it on a recycled row that had hidden it.
        if(item.hasColor()){
            holder.colorTextView.setVisibility(View.VISIBLE);
            holder.colorTextView.setText(holder.colorTextView.getContext()
                    .getString(R.string.beauty_color_text, item.getColor()));
        }else{
            holder.colorTextView.setVisibility(View.GONE);
        }

        // Exactly one of the rating bar and the no-rating text is visible on each row.
        if(item.hasRating()){
            holder.noRatingText.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(item.getRating());
        }else{
            holder.ratingBar.setVisibility(View.GONE);
            holder.noRatingText.setVisibility(View.VISIBLE);
        }


        // Captures the item rather than a position, so the callback gets the product bound here
        // even if the list shifts before the tap.
        holder.card.setOnClickListener(view -> mClickListener.onItemClick(item));
        // The listener is restored only when this holder is bound again, for example after a new
        // list is submitted.
        holder.deleteImage.setOnClickListener(view -> {
            mClickListener.onDeleteClick(item);
            //Deactivate listener for avoid multiple click event in a short period of time.
            holder.deleteImage.setOnClickListener(null);
        });
    }

    /**
     * Looks up the card's seven views once per inflated row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final MaterialCardView card;
        private final ImageView image;
        private final MaterialTextView nameTextView;
        private final MaterialTextView colorTextView;
        private final MaterialTextView noRatingText;
        private final ImageView deleteImage;
        private final RatingBar ratingBar;

        ItemViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.item);
            image = itemView.findViewById(R.id.image);
            nameTextView = itemView.findViewById(R.id.name);
            colorTextView = itemView.findViewById(R.id.color);
            noRatingText = itemView.findViewById(R.id.no_rating);
            deleteImage = itemView.findViewById(R.id.delete);
            ratingBar = itemView.findViewById(R.id.rating);
        }
    }
}
