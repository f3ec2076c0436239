/*
 * Declares the Room database over the Product and HistorySearch tables at schema version 1 without
 * an exported schema. Room generates the implementation, and the two abstract methods hand out the
 * DAOs.
 */
package pupa.android.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import pupa.android.database.dao.HistorySearchDao;
import pupa.android.database.dao.ProductDao;
import pupa.android.database.entity.HistorySearch;
import pupa.android.database.entity.Product;

/**
 * Room database of the saved products and the search history.
 */
@Database(entities = {Product.class, HistorySearch.class}, version = 1, exportSchema = false)
public abstract class PupaDatabase extends RoomDatabase {

    // File name used when this database is built.
    public static final String DATABASE_NAME = "pupa_database";

    public abstract ProductDao productDao();

    public abstract HistorySearchDao historySearchDao();
}
