/*
 * Callbacks for product card taps, passing the bound Product rather than a position.
 */
package pupa.android.adapters;

import pupa.android.database.entity.Product;

public interface ProductClickHandler {
    void onItemClick(Product product);

    void onDeleteClick(Product product);
}
