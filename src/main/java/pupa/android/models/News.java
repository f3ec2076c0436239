/*
 * Holds one news item as Gson reads it from the server's JSON, each field taken from its
 * SerializedName key. It has short and full text, share text, media links, pinned and has-more
 * flags, and the like state. Everything is read through getters; setUserLike is the only way to
 * change a field after parsing.
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one news item. The like count and the user's like travel together, so
 * {@link #setUserLike(boolean)} moves the count by one when the state changes.
 */
public class News {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("short_content")
    @Expose
    private String shortContent;

    @SerializedName("content")
    @Expose
    private String content;

    @SerializedName("has_more")
    @Expose
    private boolean hasMore;

    @SerializedName("share_content")
    @Expose
    private String shareContent;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("link")
    @Expose
    private String link;

    /**
     * Gson leaves this null when the item carries no "youtube_link" key.
     */
    @SerializedName("youtube_link")
    @Expose
    private String youtubeLink;

    @SerializedName("pinned")
    @Expose
    private boolean pinned;

    @SerializedName("likes")
    @Expose
    private int likes;

    /**
     * Paired with likes, so it should be changed only through setUserLike or the count drifts from
     * the state.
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

    public String getShortContent() {
        return shortContent;
    }

    public String getContent() {
        return content;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getYoutubeLink() {
        return youtubeLink;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isUserLike() {
        return userLike;
    }

    /**
     * With likes 5 and userLike true, setUserLike(false) gives 4 and false. Calling
     * setUserLike(false) again keeps 4, because the count only moves when the state actually
     * flips.
     */
    public void setUserLike(boolean userLike) {
        if (this.userLike != userLike) {
            likes += userLike ? 1 : -1;
            this.userLike = userLike;
        }
    }

}
