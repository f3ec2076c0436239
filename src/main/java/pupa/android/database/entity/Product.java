package pupa.android.database.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Saved product (scanned or searched); a product is not deleted but hidden, so its rating and
 * review are kept if it is saved again.
 */
@Entity
public class Product {

    /**
     * The primary key. Inserting a second product with the same id is ignored.
     */
    @PrimaryKey
    @NonNull
    private String id;                          // code or name of the product

    private String image;                       // image url, loaded as-is

    private String name;

    private String color;                       // chosen color, may be empty

    private String link;                        // product page url

    private boolean hidden;                     // true if the user removed it from the list

    /**
     * 0 means not reviewed, and hasRating relies on that.
     */
    private int rating;                         // user rating, 0 until the product is reviewed

    private String review;                      // user review

    /**
     * rating and review are not constructor arguments, so a new product starts with 0 and null.
     * When Room reads a row, it fills them through their setters.
     */
    public Product(@NonNull String id, String image, String name, String color, String link, boolean hidden) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.color = color;
        this.link = link;
        this.hidden = hidden;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /**
     * Both null and empty count as having no color.
     */
    public boolean hasColor() {
        return color != null && !color.isEmpty();
    }

    public String getLink() {
        return link;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean hasRating() {
        return rating > 0;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }
}
