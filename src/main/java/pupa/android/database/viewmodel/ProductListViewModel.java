package pupa.android.database.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.List;

import pupa.android.PupaApp;
import pupa.android.database.DataRepository;
import pupa.android.database.entity.Product;

/**
 * ViewModel class for the products (scanned or searched) list.
 */
public class ProductListViewModel extends AndroidViewModel {

    private final DataRepository mRepository;

    private final LiveData<List<Product>> mProducts;

    private final MutableLiveData<String> mProductVisibleMutableIndex = new MutableLiveData<>();
    private final LiveData<Integer> mProductVisible;

    public ProductListViewModel(Application application) {
        super(application);
        mRepository = ((PupaApp) application).getRepository();
        mProducts = mRepository.getAllProducts();

        // Each new id posted to the index makes switchMap drop the previous checkIsVisible source
        // and observe the new one, so checkIsVisible() always tracks the latest id.
        mProductVisible = Transformations.switchMap(mProductVisibleMutableIndex, mRepository::checkIsVisible);
    }

    /**
     * @return a list of {@link Product} that contains all the products saved in the database.
     */
    public LiveData<List<Product>> getAllProducts() {
        return mProducts;
    }

    /**
     * Gets a product by id.
     * @param id code or name of the product
     * @return a {@link Product} or null
     */
    public LiveData<Product> getProduct(String id) {
        return mRepository.getProduct(id);
    }

    /**
     * Inserts a product.
     * @param product the product to insert
     */
    public void insert(Product product) {
        mRepository.insert(product);
    }

    /**
     * Updates the rating and the review.
     * @param id code or name of the product
     * @param rating user rating
     * @param review user review
     */
    public void update(String id, int rating, String review) {
        mRepository.update(id, rating, review);
    }

    /**
     * Updates the state of the product item.
     * @param id code or name of the product
     */
    public void updateState(String id) {
        mRepository.updateState(id);
    }

    /**
     * Updates the index used to check if the product item is in the database.
     * @param id code or name of the product
     */
    public void updateCheckIsVisibleIndex(String id) {
        // postValue is applied later on the main thread; if several ids are posted before then,
        // only the last one is delivered.
        mProductVisibleMutableIndex.postValue(id);
    }

    /**
     * @return 1 if the product item is in the database
     */
    public LiveData<Integer> checkIsVisible() {
        return mProductVisible;
    }
}
