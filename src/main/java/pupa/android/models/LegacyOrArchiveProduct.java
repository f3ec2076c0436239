/*
 * Holds a product that is no longer sold, as Gson reads it: its code and status, several HTML
 * texts, a gallery and related products, each list item mapped to its own model class. There is no
 * constructor or setter beyond the default, so Gson fills the fields and everyone else only reads
 * them.
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a product that is no longer live. The texts are HTML; status tells a "legacy"
 * product from an archived one.
 */
public class LegacyOrArchiveProduct {

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("subtitle")
    @Expose
    private String subtitle;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("ingredients")
    @Expose
    private String ingredients;

    @SerializedName("suggestions")
    @Expose
    private String suggestions;

    /**
     * Gson leaves this field null, not empty, when the key is missing from the JSON, so readers
     * must check before iterating.
     */
    @SerializedName("images")
    @Expose
    private List<LegacyOrArchiveProductImage> images;

    /**
     * Same as images: null when "related_products" is absent.
     */
    @SerializedName("related_products")
    @Expose
    private List<LegacyOrArchiveProductRelated> relatedProducts;

    public String getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getIngredients() {
        return ingredients;
    }

    public String getSuggestions() {
        return suggestions;
    }

    public List<LegacyOrArchiveProductImage> getImages() {
        return images;
    }

    public List<LegacyOrArchiveProductRelated> getRelatedProducts() {
        return relatedProducts;
    }

}
