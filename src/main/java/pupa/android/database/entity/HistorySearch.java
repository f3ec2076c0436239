/*
 * Room entity that stores one row per searched text, keyed by the text itself. Each row also holds
 * the search time and two flags: whether a server request was made, and whether the text was typed
 * as a product name. Room builds rows through the empty constructor and the setters, because both
 * convenience constructors are marked @Ignore.
 */
package pupa.android.database.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity
public class HistorySearch {

    @PrimaryKey
    @NonNull
    private String text = "";                   // item text, barcode or product name

    private long date;                          // time of search

    private boolean fromServer;                 // true if a request on server has been made

    private boolean searchByName;               // true if the search was done typing the product name

    public HistorySearch() {}

    /**
     * Leaves date at 0, so callers set it with setDate when the time matters.
     */
    @Ignore
    public HistorySearch(String text, boolean fromServer, boolean searchByName) {
        this.text = text;
        this.fromServer = fromServer;
        this.searchByName = searchByName;
    }

    /**
     * Leaves fromServer false.
     */
    @Ignore
    public HistorySearch(String text, long date, boolean searchByName) {
        this.text = text;
        this.date = date;
        this.searchByName = searchByName;
    }

    public void setSearchByName(boolean searchByName) {
        this.searchByName = searchByName;
    }

    public boolean isSearchByName() {
        return searchByName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }
}
