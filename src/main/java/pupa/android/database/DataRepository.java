package pupa.android.database;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pupa.android.database.dao.HistorySearchDao;
import pupa.android.database.dao.ProductDao;
import pupa.android.database.entity.HistorySearch;
import pupa.android.database.entity.Product;

/**
 * Repository handling the saved products and the search history. Queries are LiveData, which
 * Room refreshes when the tables change; writes run one after another on a background thread.
 */
public class DataRepository {

    private final ProductDao mProductDao;

    private final HistorySearchDao mHistorySearchDao;

    /**
     * A single thread runs writes in the order they are submitted. An insert followed by an update
     * of the same product is therefore applied in that order, and off the main thread, as Room
     * requires.
     */
    private final Executor mDiskIO = Executors.newSingleThreadExecutor();

    public DataRepository(PupaDatabase database) {
        mProductDao = database.productDao();
        mHistorySearchDao = database.historySearchDao();
    }

    /**
     * @return the saved products that are not hidden.
     */
    public LiveData<List<Product>> getAllProducts() {
        return mProductDao.getAllProducts();
    }

    /**
     * @param id code or name of the product
     * @return the product, hidden or not, or null if it has never been saved
     */
    public LiveData<Product> getProduct(String id) {
        return mProductDao.getProduct(id);
    }

    public void insert(Product product) {
        // Returns at once. Observers of the LiveData queries see the row after the write has run.
        mDiskIO.execute(() -> mProductDao.insert(product));
    }

    public void update(String id, int rating, String review) {
        mDiskIO.execute(() -> mProductDao.update(id, rating, review));
    }

    /**
     * Hides the product if it is visible, shows it again if it is hidden.
     * @param id code or name of the product
     */
    public void updateState(String id) {
        // This toggles the state, so two calls cancel each other out.
        mDiskIO.execute(() -> mProductDao.updateState(id));
    }

    /**
     * @param id code or name of the product
     * @return the number of visible products with this id, 1 or 0
     */
    public LiveData<Integer> checkIsVisible(String id) {
        return mProductDao.checkIsVisible(id);
    }

    /**
     * @param text text to look for, an empty text gives the whole history
     * @return the history entries containing the text, newest first
     */
    public LiveData<List<HistorySearch>> getAllHistorySearch(String text) {
        return mHistorySearchDao.getAllHistorySearch(text);
    }

    public void insertHistorySearch(HistorySearch search) {
        // A text already in the history replaces its older row instead of adding a second one.
        mDiskIO.execute(() -> mHistorySearchDao.insert(search));
    }

    public void deleteHistoryItem(HistorySearch search) {
        // Room deletes by primary key. A row that is already gone changes nothing.
        mDiskIO.execute(() -> mHistorySearchDao.delete(search));
    }
}
