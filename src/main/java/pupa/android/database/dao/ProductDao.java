package pupa.android.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import pupa.android.database.entity.Product;

/**
 * Data access object for the saved products.
 */
@Dao
public interface ProductDao {

    /**
     * Room stores the boolean as 0 or 1, so hidden = 0 keeps only the visible products.
     */
    @Query("SELECT * FROM Product WHERE hidden = 0")
    LiveData<List<Product>> getAllProducts();

    /**
     * There is no hidden filter here, so a hidden product is still found.
     */
    @Query("SELECT * FROM Product WHERE id = :id")
    LiveData<Product> getProduct(String id);

    /**
     * A product already stored keeps its row, so its rating and review are not lost.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(Product product);

    /**
     * Leaves hidden untouched. When no row has the id, nothing changes.
     */
    @Query("UPDATE Product SET rating = :rating, review = :review WHERE id = :id")
    void update(String id, int rating, String review);

    /**
     * Hides a visible product, shows a hidden one.
     */
    @Query("UPDATE Product SET hidden = NOT hidden WHERE id = :id")
    void updateState(String id);

    /**
     * Emits again whenever the Product table changes, so the count follows updateState.
     */
    @Query("SELECT COUNT(*) FROM Product WHERE id = :id AND hidden = 0")
    LiveData<Integer> checkIsVisible(String id);
}
