/*
 * Lists store searches, mixing saved search history from a view model with fresh results from the
 * server, and returns the chosen stores to the calling activity. onCreateView builds the list,
 * starts observing history for an empty query and asks for the last known location, which is
 * attached to tracking events. The host calls loadHistory as the query changes, setCities when
 * server results arrive and clearCities to empty the list. Tapping a server row finishes the
 * activity with that row's stores as JSON, while tapping a history row calls back into the host
 * through OnSearchInteractionListener. isClicked blocks repeated taps until onResume or
 * onConnectionError resets it.
 */
package pupa.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import pupa.android.R;
import pupa.android.adapters.HistoryClickHandler;
import pupa.android.adapters.HistorySearchDiffCallback;
import pupa.android.adapters.SearchStoreAdapter;
import pupa.android.database.entity.HistorySearch;
import pupa.android.database.viewmodel.HistorySearchListViewModel;
import pupa.android.models.Store;
import pupa.android.network.Tracking;

public class SearchStoreFragment extends Fragment  {

    public static final String EXTRA_IS_STORES = "SearchStoresExtra";
    private static final String EXTRA_IS_USER_LOCATION = "SearchUserLocationExtra";
    private static final String EXTRA_STORES = "StoresExtra";

    private SearchStoreAdapter mSearchStoreAdapter;

    private HistorySearchListViewModel mHistorySearchListViewModel;
    /**
     * Latest history list from the database; its size is the number of rows in front of the server
     * rows, which loadHistory and passResult both rely on.
     */
    private List<HistorySearch> mHistoryStores;
    private LiveData<List<HistorySearch>> mListLiveData; //for filtering observer

    /**
     * One store list per city row, kept in the order the city rows were added, so a city row's
     * index here is its list position minus the history size.
     */
    private List<List<Store>> mStoresByCity;
    private List<Store> mStoresForName;
    private MaterialTextView mNoResultsTextView;

    private OnSearchInteractionListener mListener;
    private Location mUserLocation;

    /**
     * Set on the first row tap and cleared in onResume and onConnectionError, so a double tap
     * cannot start two results.
     */
    private boolean isClicked;


    public SearchStoreFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_store, container, false);

        MaterialCardView storeCardView = rootView.findViewById(R.id.card);
        storeCardView.setOnClickListener(v -> {
            // mUserLocation is still null here if permission was not granted or the location
            // request has not returned yet.
            Tracking.sendStoreNearbyEvent(mUserLocation);

            Intent result = new Intent();
            result.putExtra(EXTRA_IS_USER_LOCATION, true);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        });


        RecyclerView recyclerView = rootView.findViewById(R.id.list);
        mSearchStoreAdapter = new SearchStoreAdapter(new HistorySearchDiffCallback(), new HistoryClickHandler() {
            @Override
            public void onItemClick(int position) {
                if(!isClicked) {
                    isClicked = true;
                    onResultClick(position);
                }
            }

            @Override
            public void onRemoveItemClick(int position) {
                onRemoveClick(position);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mSearchStoreAdapter);
        mNoResultsTextView = rootView.findViewById(R.id.no_results);


        // Scoped to the activity, so the same view model instance is returned for every fragment
        // of this activity and outlives this fragment's view.
        mHistorySearchListViewModel = new ViewModelProvider(requireActivity()).get(HistorySearchListViewModel.class);
        loadHistory(""); //get history stores from db
        getUserLocation();

        return rootView;
    }



    public void loadHistory(final String query) {

        // Removing the old observers first stops results for a previous query from arriving later
        // and overwriting the list for the new one.
        boolean isExistingLiveDataPresent = mListLiveData != null && mListLiveData.hasObservers();

        if (isExistingLiveDataPresent) {
            mListLiveData.removeObservers(getViewLifecycleOwner());
        }


        mListLiveData = mHistorySearchListViewModel.getHistorySearch(query);

        mListLiveData.observe(getViewLifecycleOwner(), new Observer<List<HistorySearch>>() {
            @Override
            public void onChanged(List<HistorySearch> cachedHistoryList) {

                if (cachedHistoryList != null) {
                    List<HistorySearch> newList = new ArrayList<>(cachedHistoryList);
                    highlightListForQuery(query);

                    int cachedSize = (mHistoryStores == null ? 0 : mHistoryStores.size());

                    //refreshing current backend results
                    if (mSearchStoreAdapter.getItemCount() > cachedSize) {
                        List<HistorySearch> currentList = mSearchStoreAdapter.getCurrentList();

                        for (HistorySearch storeFromServer : currentList) {
                            if (storeFromServer.isFromServer())
                                newList.add(storeFromServer);
                        }
                    }

                    // Assigned only after the comparison above, because cachedSize must be the
                    // size of the previous history.
                    mHistoryStores = cachedHistoryList;


                    mSearchStoreAdapter.submitList(newList);

                    mNoResultsTextView.setVisibility(View.GONE);
                }

            }
        });



    }

    private void highlightListForQuery(final String query){
        mSearchStoreAdapter.setQuery(query);
        mSearchStoreAdapter.notifyDataSetChanged();
    }


    /**
     * show stores results
     */
    public void setCities(final Map<String, List<Store>> storesByCity, final List<Store> storesForName,
                          final String query) {

        if((storesByCity != null && !storesByCity.isEmpty()) ||
                (storesForName != null && !storesForName.isEmpty())) {

            List<HistorySearch> newList = new ArrayList<>();

            // Rows go in a fixed order: history first, then one row per city, then a single row
            // for the name search. passResult's position arithmetic depends on this order.
            if(mHistoryStores != null && !mHistoryStores.isEmpty())
                newList.addAll(mHistoryStores);

            if(storesByCity != null && !storesByCity.isEmpty()) {
                for (String city : storesByCity.keySet()) {
                    newList.add(new HistorySearch(city, true, false));
                }

                // Values are taken in the map's iteration order, which passResult assumes matches
                // the order of the city rows added from keySet above.
                mStoresByCity = new ArrayList<>(storesByCity.values());
            }

            if(storesForName != null && !storesForName.isEmpty()) {
                // The whole name search is a single row showing the query, and all of its stores
                // are kept in mStoresForName.
                newList.add(new HistorySearch(query, true, true));
                mStoresForName = storesForName;
            }

            mSearchStoreAdapter.submitList(newList);
            mNoResultsTextView.setVisibility(View.GONE);

        } else {

            //no results
            mSearchStoreAdapter.submitList(new ArrayList<>());
            String errorMessage = getString(R.string.search_no_results_error, query);
            mNoResultsTextView.setText(errorMessage);
            mNoResultsTextView.setVisibility(View.VISIBLE);

        }

    }


    public void clearCities() {
        mSearchStoreAdapter.submitList(new ArrayList<HistorySearch>());
        mNoResultsTextView.setVisibility(View.GONE);
    }


    /**
     * on one of the list's item click
     */
    private void onResultClick(final int position) {
        // position indexes the adapter's current list, where history rows and server rows share
        // one numbering.
        HistorySearch historySearch = mSearchStoreAdapter.getCurrentList().get(position);

        // A server row is saved to history and returned to the caller straight away. A history row
        // has no stores attached, so the host is asked to run that search again.
        if(historySearch.isFromServer()) {
            addToDb(historySearch);
            passResult(historySearch.isSearchByName(), position);

            if (!historySearch.isSearchByName())
                Tracking.sendStoreByCityEvent(mUserLocation, historySearch.getText());

        } else {
            if (historySearch.isSearchByName()) {

                mListener.onSearchByStoreName(historySearch.getText());

            } else {
                mListener.onSearchByCity(historySearch.getText());

                // analytics
                Tracking.sendStoreByCityEvent(mUserLocation, historySearch.getText());
            }

        }

    }

    private void onRemoveClick(final int position) {

        // The bounds check skips a position that no longer exists after the list changed between
        // the tap and this call.
        if(position >= 0 && position < mSearchStoreAdapter.getItemCount())
            mHistorySearchListViewModel.deleteHistoryItem(mSearchStoreAdapter.getCurrentList().get(position));

    }


    private void addToDb(final HistorySearch historySearch) {


        //text is stored in upper case
        HistorySearch newHistoryItem = new HistorySearch(historySearch.getText().toUpperCase(),
                Calendar.getInstance().getTimeInMillis(), historySearch.isSearchByName());

        mHistorySearchListViewModel.insertHistorySearch(newHistoryItem);

    }


    /**
     * Lets the host re-enable taps after a search started from a history row fails, since that
     * path finishes nothing and leaves isClicked set.
     */
    public void onConnectionError() {
        isClicked = false;
    }


    /**
     * hand result back to the calling activity
     */
    private void passResult(final boolean isNameSearch, final int position) {

        //check if activity exists already
        if(getActivity() != null) {

            Gson gson = new Gson();
            // The TypeToken keeps the generic List<Store> type, which Gson needs to serialize the
            // list elements as stores.
            Type type = new TypeToken<List<Store>>() {}.getType();

            Intent result = new Intent();

            String json = null;
            // Example: with 2 history rows and cities A and B at positions 2 and 3, tapping
            // position 3 picks mStoresByCity.get(1), the stores of B.
            if (isNameSearch) {
                json = gson.toJson(mStoresForName, type);

            } else {
                //wanted city stores are shifted by historystores size because of ordering of views
                json = gson.toJson(mStoresByCity.get(position - mHistoryStores.size()), type);
            }

            // The caller gets a flag marking a store result plus the JSON string, and has to
            // deserialize it back into a list of stores.
            result.putExtra(EXTRA_IS_STORES, true);
            result.putExtra(EXTRA_STORES, json);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }

    }


    private void getUserLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

        // Only coarse location permission is checked; without it no request is made and
        // mUserLocation stays null.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The result arrives asynchronously and may itself be null when the device has no last
            // known location; tying the listener to the activity stops it from being called after
            // that activity has stopped.
            fusedLocationClient.getLastLocation().addOnSuccessListener(requireActivity(), location -> mUserLocation = location);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        isClicked = false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; attaching to any other context throws,
        // so a missing implementation fails early instead of on the first tap.
        if (context instanceof OnSearchInteractionListener) {
            mListener = (OnSearchInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the activity after detaching.
        mListener = null;
    }

}
