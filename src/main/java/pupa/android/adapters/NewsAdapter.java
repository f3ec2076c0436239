/*
 * Shows news items in a RecyclerView, choosing between two row layouts: pinned items use
 * item_news_dark and all others use item_news. ListAdapter keeps the list and applies diffs from
 * NewsDiffCallback. getItemViewType picks the layout, onCreateViewHolder inflates it and
 * populateItemRows fills it in. Each row shows at most one action button, chosen by precedence: a
 * YouTube link shows play, otherwise a has-more flag shows read, otherwise a plain link shows
 * more. Taps go to the NewsClickHandler with the holder's position read at tap time.
 */
package pupa.android.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import pupa.android.R;
import pupa.android.models.News;

public class NewsAdapter extends ListAdapter<News, NewsAdapter.ItemViewHolder> {

    /**
     * Joined directly to each item's image path with no separator added in between.
     */
    private static final String BASE_IMAGE_URL = "https://images.example";

    private final NewsClickHandler mClickListener;

    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_ITEM_DARK = 1;

    public NewsAdapter(@NonNull NewsDiffCallback diffCallback, NewsClickHandler clickListener) {
        super(diffCallback);
        mClickListener = clickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any viewType other than VIEW_TYPE_ITEM falls through to the dark layout.
        if(viewType == VIEW_TYPE_ITEM){
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_news, parent, false);
            return new ItemViewHolder(itemView);
        } else{
            View itemViewDark = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_news_dark, parent, false);
            return new ItemViewHolder(itemViewDark);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        populateItemRows(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the same current list that getItem uses, so the chosen layout matches the item
        // bound at that position.
        News item = getCurrentList().get(position);
        if(item.isPinned()){
            return VIEW_TYPE_ITEM_DARK;
        }else{
            return VIEW_TYPE_ITEM;
        }
    }

    private void populateItemRows(ItemViewHolder holder, int position){
        News item = getItem(position);
        Glide.with(holder.imageView)
                .load(BASE_IMAGE_URL + item.getImage())
                .placeholder(R.drawable.image_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView);
        holder.titleTextView.setText(item.getTitle());
        // A YouTube link overrides everything else: the text snippet and the other action buttons
        // are hidden, and only play is shown.
        if(!TextUtils.isEmpty(item.getYoutubeLink())){
            holder.textTextView.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.GONE);
            holder.readButton.setVisibility(View.GONE);
        }else {
            holder.textTextView.setVisibility(View.VISIBLE);
            // Short content is HTML. It is parsed and flattened to plain, trimmed text, which
            // drops the markup; for example "<p> Sale </p>" ends up as "Sale".
            holder.textTextView.setText(HtmlCompat.fromHtml(item.getShortContent(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());
            // When an item has both hasMore and a link, read wins and the link is not offered from
            // this row.
            if(item.isHasMore()){
                holder.playButton.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.GONE);
                holder.readButton.setVisibility(View.VISIBLE);
                holder.readButton.setOnClickListener(view -> mClickListener.onReadButtonClick(holder.getAdapterPosition()));
            }else if(!TextUtils.isEmpty(item.getLink())){
                holder.playButton.setVisibility(View.GONE);
                holder.readButton.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.moreButton.setOnClickListener(view -> mClickListener.onMoreButtonClick(holder.getAdapterPosition()));
            }else{
                holder.playButton.setVisibility(View.GONE);
                holder.readButton.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.GONE);
            }
        }
        // Uses the item captured at bind time for the checks but reads the position at tap time.
        // With none of the three targets present, a tap on the image does nothing.
        holder.imageView.setOnClickListener(view -> {
            //Try to check if it is a youtube link otherwise if has more open cms page,
            //if not try to open link in browser.
            if(!TextUtils.isEmpty(item.getYoutubeLink())){
                mClickListener.onPlayButtonClick(holder.getAdapterPosition());
            }else if(item.isHasMore()){
                mClickListener.onReadButtonClick(holder.getAdapterPosition());
            }else if(!TextUtils.isEmpty(item.getLink())){
                mClickListener.onMoreButtonClick(holder.getAdapterPosition());
            }
        });
        holder.likeButton.setText(String.valueOf(item.getLikes()));
        // Both branches set an icon, so a recycled row drops the previous item's like state.
        if(!item.isUserLike()){
            holder.likeButton.setIcon(holder.likeButton.getContext().getDrawable(R.drawable.ic_favorite_border_black_24dp));
        } else {
            holder.likeButton.setIcon(holder.likeButton.getContext().getDrawable(R.drawable.ic_favorite_black_24dp));
        }
        holder.likeButton.setOnClickListener(view -> mClickListener.onLikeButtonClick(holder.getAdapterPosition()));
        holder.shareButton.setOnClickListener(view -> mClickListener.onShareButtonClick(holder.getAdapterPosition()));
        // The play listener is set on every bind, though the button is visible only for items with
        // a YouTube link.
        holder.playButton.setOnClickListener(view -> mClickListener.onPlayButtonClick(holder.getAdapterPosition()));
    }

    /**
     * Both layouts need all eight ids, because the same holder looks them up for either view type.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final MaterialTextView titleTextView;
        private final MaterialTextView textTextView;
        private final MaterialButton likeButton;
        private final MaterialButton shareButton;
        private final MaterialButton readButton;

        private final MaterialButton moreButton;
        private final MaterialButton playButton;

        ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            titleTextView = itemView.findViewById(R.id.title);
            textTextView = itemView.findViewById(R.id.text);
            likeButton = itemView.findViewById(R.id.like_button);
            shareButton = itemView.findViewById(R.id.share_button);
            readButton = itemView.findViewById(R.id.read_button);
            moreButton = itemView.findViewById(R.id.more_button);
            playButton = itemView.findViewById(R.id.play_button);
        }
    }
}
