/*
 * Diffs product lists, using the id for identity and the displayed fields for content.
 */
package pupa.android.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import pupa.android.database.entity.Product;

public class ProductDiffCallback extends DiffUtil.ItemCallback<Product> {

    @Override
    public boolean areItemsTheSame(@NonNull Product oldItem, @NonNull Product newItem) {
        // Ids are compared with equals, so two id objects that are distinct but equal count as the
        // same product.
        return oldItem.getId().equals(newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(@NonNull Product oldItem, @NonNull Product newItem) {
        // Besides the id, only name, colour, image and rating are compared, which is what the row
        // displays, so changes elsewhere in a product do not trigger a rebind.
        return (newItem.getId().equals(oldItem.getId()) &&
                Objects.equals(newItem.getName(), oldItem.getName()) &&
                Objects.equals(newItem.getColor(), oldItem.getColor()) &&
                Objects.equals(newItem.getImage(),oldItem.getImage()) &&
                Objects.equals(newItem.getRating(), oldItem.getRating())) ;
    }
}
