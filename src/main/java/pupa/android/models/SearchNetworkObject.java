package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Gson model of a search answer: the products found, the stores grouped by the matching city
 * names, and the stores whose name matches.
 */
public class SearchNetworkObject {

    /**
     * Each of the three fields is null when its key is missing from the answer.
     */
    @SerializedName("products")
    @Expose
    private List<Product> products;

    /**
     * Keyed by city name, and each list holds that city's stores. Gson builds a LinkedTreeMap
     * here, which keeps the JSON order.
     */
    @SerializedName("cities")
    @Expose
    private Map<String, List<Store>> cities;

    @SerializedName("stores")
    @Expose
    private List<Store> stores;

    public List<Product> getProducts() {
        return products;
    }

    public Map<String, List<Store>> getCities() {
        return cities;
    }

    public List<Store> getStores() {
        return stores;
    }

}
