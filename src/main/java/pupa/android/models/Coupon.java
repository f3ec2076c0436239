/*
 * Holds one coupon as Gson reads it from the server's JSON, each field taken from the key in its
 * SerializedName. Every field is read only through getters; setUserLike is the only method that
 * changes state after parsing.
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one coupon. As with {@link News}, {@link #setUserLike(boolean)} moves the like
 * count by one when the state changes.
 */
public class Coupon {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("content")
    @Expose
    private String content;

    /**
     * Both validity bounds are kept as the strings the server sent; nothing here parses or
     * compares them.
     */
    @SerializedName("start_validity")
    @Expose
    private String startValidity;

    @SerializedName("end_validity")
    @Expose
    private String endValidity;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("link")
    @Expose
    private String link;

    @SerializedName("likes")
    @Expose
    private int likes;

    /**
     * Must stay in step with likes, so change it only through setUserLike.
     */
    @SerializedName("user_like")
    @Expose
    private boolean userLike;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getStartValidity() {
        return startValidity;
    }

    public String getEndValidity() {
        return endValidity;
    }

    public String getImage() {
        return image;
    }

    public String getCode() {
        return code;
    }

    public String getLink() {
        return link;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isUserLike() {
        return userLike;
    }

    /**
     * With likes 10 and userLike false, setUserLike(true) gives 11 and true. A second
     * setUserLike(true) leaves 11, and setUserLike(false) brings it back to 10. A call that
     * matches the current state changes nothing.
     */
    public void setUserLike(boolean userLike) {
        if (this.userLike != userLike) {
            likes += userLike ? 1 : -1;
            this.userLike = userLike;
        }
    }

}
