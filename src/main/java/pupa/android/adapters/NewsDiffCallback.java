/*
 * Diffs news lists for NewsAdapter. The id decides identity, and every field decides whether a row
 * must be rebound, including fields the row does not show, such as the full content and the share
 * text.
 */
package pupa.android.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import pupa.android.models.News;

public class NewsDiffCallback extends DiffUtil.ItemCallback<News> {

    @Override
    public boolean areItemsTheSame(@NonNull News oldItem, @NonNull News newItem) {
        return oldItem.getId() == newItem.getId();
    }

    /**
     * isPinned is compared as well. A change in it also changes the row's view type, so
     * RecyclerView moves the item to the other layout. Objects.equals on the boolean and count
     * getters compares their boxed values.
     */
    @Override
    public boolean areContentsTheSame(@NonNull News oldItem, @NonNull News newItem) {
        return (newItem.getId() == oldItem.getId() &&
                Objects.equals(newItem.getTitle(), oldItem.getTitle()) &&
                Objects.equals(newItem.getShortContent(), oldItem.getShortContent()) &&
                Objects.equals(newItem.getContent(), oldItem.getContent()) &&
                Objects.equals(newItem.isHasMore(), oldItem.isHasMore()) &&
                Objects.equals(newItem.getShareContent(), oldItem.getShareContent()) &&
                Objects.equals(newItem.getImage(), oldItem.getImage()) &&
                Objects.equals(newItem.getLink(), oldItem.getLink()) &&
                Objects.equals(newItem.getYoutubeLink(), oldItem.getYoutubeLink()) &&
                Objects.equals(newItem.isPinned(), oldItem.isPinned()) &&
                Objects.equals(newItem.getLikes(), oldItem.getLikes()) &&
                Objects.equals(newItem.isUserLike(), oldItem.isUserLike())
        );
    }
}
