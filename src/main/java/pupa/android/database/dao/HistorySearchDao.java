package pupa.android.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import pupa.android.database.entity.HistorySearch;

/**
 * Data access object for the search history.
 */
@Dao
public interface HistorySearchDao {

    /**
     * LIKE ignores the case of ASCII letters, so a typed query matches the upper case text that
     * is stored. An empty text matches every row.
     */
    @Query("SELECT * FROM HistorySearch WHERE text LIKE '%' || :text || '%' ORDER BY date DESC")
    LiveData<List<HistorySearch>> getAllHistorySearch(String text);

    /**
     * The text is the primary key, so a repeated search replaces the older row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HistorySearch search);

    /**
     * Matches the row by its primary key, the text. Deleting a row that is already gone changes
     * nothing.
     */
    @Delete
    void delete(HistorySearch search);
}
