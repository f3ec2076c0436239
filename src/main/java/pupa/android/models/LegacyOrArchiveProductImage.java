package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one gallery image of a legacy or archived product.
 */
public class LegacyOrArchiveProductImage {

    @SerializedName("url")
    @Expose
    private String url;

    /**
     * The address as sent. Null when the entry has no "url".
     */
    public String getUrl() {
        return url;
    }

}
