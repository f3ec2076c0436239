package pupa.android.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import pupa.android.models.Store;

/**
 * Stores are matched by their String id, compared with Objects.equals; contents compare the
 * fields shown in the row and passed on to the details screen.
 */
public class StoreDiffCallback extends DiffUtil.ItemCallback<Store> {

    @Override
    public boolean areItemsTheSame(@NonNull Store oldItem, @NonNull Store newItem) {
        // Objects.equals makes two null ids count as the same item.
        return Objects.equals(oldItem.getId(), newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(@NonNull Store oldItem, @NonNull Store newItem) {
        // Phone and tags are compared even though the row does not show them. A change there still
        // counts as new content and rebinds the row.
        return (Objects.equals(newItem.getId(), oldItem.getId()) &&
                newItem.getIndex() == oldItem.getIndex() &&
                Objects.equals(newItem.getName(), oldItem.getName()) &&
                Objects.equals(newItem.getFullAddress(), oldItem.getFullAddress()) &&
                Objects.equals(newItem.getPhone(), oldItem.getPhone()) &&
                Objects.equals(newItem.getTags(), oldItem.getTags()));
    }
}
