package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of one page of news, with the link to the next page under "links".
 */
public class NewsNetworkObject {

    @SerializedName("news")
    @Expose
    private List<News> news;

    @SerializedName("links")
    @Expose
    private Links links;

    public List<News> getNews() {
        return news;
    }

    /**
     * Null when the answer has no "links" key, so check it before calling getNext.
     */
    public Links getLinks() {
        return links;
    }

    /**
     * Paging links; "next" is absent on the last page.
     */
    public static class Links {

        @SerializedName("next")
        @Expose
        private String next;

        /**
         * Null on the last page, because Gson leaves a missing key unset.
         */
        public String getNext() {
            return next;
        }

    }

}
