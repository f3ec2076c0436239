/*
 * Gives the UI search-history rows from the application's DataRepository and passes inserts and
 * deletes straight to it. The unfiltered list is fetched once in the constructor and reused. Each
 * non-empty filter asks the repository for a new LiveData.
 */
package pupa.android.database.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import pupa.android.PupaApp;
import pupa.android.database.DataRepository;
import pupa.android.database.entity.HistorySearch;

/**
 * ViewModel class for the recently searched products.
 */
public class HistorySearchListViewModel extends AndroidViewModel {

    private final DataRepository mRepository;

    private final LiveData<List<HistorySearch>> mHistorySearch;

    public HistorySearchListViewModel(Application application) {
        super(application);
        // The cast requires the Application to be PupaApp; any other class throws
        // ClassCastException.
        mRepository = ((PupaApp) application).getRepository();
        mHistorySearch = mRepository.getAllHistorySearch("");
    }

    public LiveData<List<HistorySearch>> getHistorySearch(String userText) {
        // An empty filter returns the cached unfiltered list instead of starting a new query.
        return userText.isEmpty() ? mHistorySearch : mRepository.getAllHistorySearch(userText);
    }

    public void insertHistorySearch(HistorySearch search) {
        mRepository.insertHistorySearch(search);
    }

    public void deleteHistoryItem(HistorySearch search) {
        mRepository.deleteHistoryItem(search);
    }
}
