/*
 * Shows coupons in a RecyclerView, with one inflated item_coupon row per list entry. ListAdapter
 * holds the current list and diffs each new submission with the CouponsDiffCallback passed in, so
 * rows are rebound only where that callback reports a change. Binding builds the image URL by
 * prefixing the item's image path with a fixed base. It also fills in the title, the validity
 * range and the like state. Taps on the image and on the buttons are routed to the
 * CouponClickHandler, with the holder's position read at tap time.
 */
package pupa.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import pupa.android.R;
import pupa.android.models.Coupon;

public class CouponsAdapter extends ListAdapter<Coupon, CouponsAdapter.ItemViewHolder> {

    /**
     * Joined directly to each coupon's image path with no separator added in between.
     */
    private static final String BASE_IMAGE_URL = "https://images.example";

    private final CouponClickHandler mClickListener;

    public CouponsAdapter(@NonNull CouponsDiffCallback diffCallback, CouponClickHandler clickListener) {
        super(diffCallback);
        mClickListener = clickListener;
    }


    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder gets a fresh item_coupon view. attachToRoot is false because RecyclerView
        // attaches the view itself, while the parent still supplies the layout params.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        populateItemRows(holder, position);
    }

    /**
     * Rebinds every view on each call, listeners included, because a recycled holder still carries
     * the previous item's text, icon and click targets.
     */
    private void populateItemRows(ItemViewHolder holder, int position){
        Coupon item = getItem(position);
        Glide.with(holder.imageView)
                .load(BASE_IMAGE_URL + item.getImage())
                .placeholder(R.drawable.image_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView);
        holder.titleTextView.setText(item.getTitle());
        holder.textTextView.setText(holder.textTextView.getContext()
                .getString(R.string.coupon_validity, item.getStartValidity(), item.getEndValidity()));
        // The position is read with getAdapterPosition inside the lambda, at tap time, instead of
        // capturing the bind-time position, so taps after inserts or removals report the row's
        // current index.
        holder.imageView.setOnClickListener(view -> mClickListener.onReadButtonClick(holder.getAdapterPosition()));
        holder.likeButton.setText(String.valueOf(item.getLikes()));
        // Both branches set an icon, so a recycled row never keeps the previous item's filled or
        // outlined heart.
        if(!item.isUserLike()){
            holder.likeButton.setIcon(holder.likeButton.getContext().getDrawable(R.drawable.ic_favorite_border_black_24dp));
        } else {
            holder.likeButton.setIcon(holder.likeButton.getContext().getDrawable(R.drawable.ic_favorite_black_24dp));
        }
        holder.likeButton.setOnClickListener(view -> mClickListener.onLikeButtonClick(holder.getAdapterPosition()));
        holder.shareButton.setOnClickListener(view -> mClickListener.onShareButtonClick(holder.getAdapterPosition()));
        // The read button and the image both fire onReadButtonClick, so the handler cannot tell
        // them apart.
        holder.readButton.setOnClickListener(view -> mClickListener.onReadButtonClick(holder.getAdapterPosition()));
    }

    /**
     * Looks up the row's views once, at construction, so binding does not repeat findViewById.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final MaterialTextView titleTextView;
        private final MaterialTextView textTextView;
        private final MaterialButton likeButton;
        private final MaterialButton shareButton;
        private final MaterialButton readButton;

        ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            titleTextView = itemView.findViewById(R.id.title);
            textTextView = itemView.findViewById(R.id.text);
            likeButton = itemView.findViewById(R.id.like_button);
            shareButton = itemView.findViewById(R.id.share_button);
            readButton = itemView.findViewById(R.id.read_button);
        }
    }
}
