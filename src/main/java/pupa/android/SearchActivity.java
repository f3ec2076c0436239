/*
 * Runs a text search against a remote service and shows the results in two fragments, one for
 * products and one for stores, which sit in one container and are switched by tabs. A search
 * starts from an ACTION_SEARCH intent, which can come from launch, from onNewIntent or from the
 * reload button. It clears both fragments, shows the spinner and enqueues one call whose response
 * fills both fragments. The store fragment calls back through OnSearchInteractionListener to
 * search stores by name or by city. A returned list is serialized to JSON and handed to the caller
 * as the activity result, which ends the activity.
 */
package pupa.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import pupa.android.fragments.OnSearchInteractionListener;
import pupa.android.fragments.SearchProductFragment;
import pupa.android.fragments.SearchStoreFragment;
import pupa.android.models.SearchNetworkObject;
import pupa.android.models.Store;
import pupa.android.network.RetrofitClientInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity implements OnSearchInteractionListener {

    /**
     * EXTRA_STORES carries the JSON store list in the result. EXTRA_IS_STORES flags that result
     * and is also the prefix for its City and Name keys. EXTRA_LOAD_STORE_TAB is only tested for
     * presence at launch, never for its value.
     */
    private static final String EXTRA_STORES = "StoresExtra";
    private static final String EXTRA_IS_STORES = "SearchStoresExtra";
    private static final String EXTRA_LOAD_STORE_TAB = "LoadStoreTab";

    private SearchProductFragment mSearchProductFragment;
    private SearchStoreFragment mSearchStoreFragment;
    private ProgressBar mLoading;
    private LinearLayout mNoConnectionLayout;

    /**
     * Each call field keeps the most recent request of its kind, so onDestroy can cancel any that
     * were started.
     */
    private Call<SearchNetworkObject> mSearchCall;
    private Call<List<Store>> mSearchByStoreNameCall;
    private Call<List<Store>> mSearchByCityCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Both fragments go into the same container, with the store one hidden. Tab switches then
        // only show and hide, and each fragment keeps its results instead of being recreated.
        mSearchProductFragment = new SearchProductFragment();
        mSearchStoreFragment = new SearchStoreFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, mSearchProductFragment)
                .commit();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, mSearchStoreFragment)
                .hide(mSearchStoreFragment)
                .commit();

        mLoading = findViewById(R.id.loading);
        mNoConnectionLayout = findViewById(R.id.no_connection);

        // The searchable configuration for this component drives what SearchView does on submit.
        // onQueryTextSubmit returns false, which leaves submission to that default handling.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = findViewById(R.id.search_view);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.requestFocus(View.FOCUS_BACKWARD);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change to the text refreshes the store fragment's history list and hides
                // the no-connection panel. Returning true marks the change as handled.
                mSearchStoreFragment.loadHistory(newText);
                mNoConnectionLayout.setVisibility(View.GONE);
                return true;
            }

        });

        findViewById(R.id.back_button).setOnClickListener(view -> onBackPressed());

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    getSupportFragmentManager().beginTransaction()
                            .show(mSearchProductFragment)
                            .hide(mSearchStoreFragment)
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .show(mSearchStoreFragment)
                            .hide(mSearchProductFragment)
                            .commit();
                }
            }
            public void onTabUnselected(TabLayout.Tab tab) { }
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        // Tab 0 is selected first. If the LoadStoreTab extra is present, tab 1 is then selected,
        // which shows the store fragment and hides the product one.
        tabLayout.selectTab(tabLayout.getTabAt(0));
        if (getIntent().hasExtra(EXTRA_LOAD_STORE_TAB)) {
            tabLayout.selectTab(tabLayout.getTabAt(1));
        }

        MaterialButton reloadButton = findViewById(R.id.reload_button);
        // Reload builds an ACTION_SEARCH intent from the current query text. It therefore goes
        // through the same length check and request path as a submitted search.
        reloadButton.setOnClickListener(view -> {
            Intent reloadIntent = new Intent(Intent.ACTION_SEARCH);
            reloadIntent.putExtra(SearchManager.QUERY, searchView.getQuery().toString());
            handleSearchIntent(reloadIntent);
        });

        // The launch intent is handled too, so an activity started with ACTION_SEARCH and a query
        // searches at once; other actions do nothing here.
        handleSearchIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents are acted on. After trimming, the query must be longer than two
     * characters: "  ab " trims to "ab", length 2, and shows the short-query toast, while "abc" is
     * sent. The trimmed text goes out with the fixed second argument "stores".
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            String query = intent.getStringExtra(SearchManager.QUERY);
            if (!TextUtils.isEmpty(query) && query.trim().length() > 2) {
                clearAll();
                mSearchCall = RetrofitClientInstance.getInstance().getService().searchFor(query.trim(), "stores");
                mSearchCall.enqueue(new Callback<SearchNetworkObject>() {

                    @Override
                    public void onResponse(Call<SearchNetworkObject> call, Response<SearchNetworkObject> response) {
                        // A null body leaves both fragments as clearAll left them and only hides
                        // the spinner. The no-connection panel appears only from onFailure.
                        if (response.body() != null) {
                            mSearchProductFragment.setProducts(response.body().getProducts(), query.trim());
                            mSearchStoreFragment.setCities(response.body().getCities(), response.body().getStores(), query.trim());
                        }
                        mLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<SearchNetworkObject> call, Throwable t) {
                        mLoading.setVisibility(View.GONE);
                        mNoConnectionLayout.setVisibility(View.VISIBLE);
                    }

                });
            } else {
                Toast.makeText(this, getString(R.string.search_query_short_error), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onSearchByStoreName(String name) {
        clearAll();
        mSearchByStoreNameCall = RetrofitClientInstance.getInstance().getService().searchStoreByName(name);
        mSearchByStoreNameCall.enqueue(new Callback<List<Store>>() {

            @Override
            public void onResponse(Call<List<Store>> call, Response<List<Store>> response) {
                List<Store> stores = response.body();
                // A null body, such as an HTTP error, is shown as a failure.
                if (stores != null) {
                    passResult(stores, null, name);
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<List<Store>> call, Throwable t) {
                mLoading.setVisibility(View.GONE);
                mNoConnectionLayout.setVisibility(View.VISIBLE);
                // Unlike the general search's failure path, this one also tells the store fragment
                // about the error.
                mSearchStoreFragment.onConnectionError();
            }

        });
    }

    @Override
    public void onSearchByCity(final String city) {
        clearAll();
        mSearchByCityCall = RetrofitClientInstance.getInstance().getService().searchStoreByCity(city);
        mSearchByCityCall.enqueue(new Callback<List<Store>>() {

            @Override
            public void onResponse(Call<List<Store>> call, Response<List<Store>> response) {
                List<Store> stores = response.body();
                if (stores != null) {
                    passResult(stores, city, null);
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<List<Store>> call, Throwable t) {
                mLoading.setVisibility(View.GONE);
                mNoConnectionLayout.setVisibility(View.VISIBLE);
                mSearchStoreFragment.onConnectionError();
            }

        });
    }

    private void passResult(List<Store> stores, String city, String name) {
        // Gson is given an explicit List<Store> type token to produce the JSON. The caller reads
        // the boolean flag, the City and Name keys (one of them is null) and this JSON. setResult
        // comes before finish so the result goes out with the closing activity.
        String storesJson = new Gson().toJson(stores, new TypeToken<List<Store>>() {}.getType());
        Intent intent = new Intent();
        intent.putExtra(EXTRA_IS_STORES, true);
        intent.putExtra(EXTRA_IS_STORES + "City", city);
        intent.putExtra(EXTRA_IS_STORES + "Name", name);
        intent.putExtra(EXTRA_STORES, storesJson);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs before every request. It empties both fragments, shows the spinner and hides the
     * no-connection panel, so each attempt starts with no leftover results or error view.
     */
    private void clearAll() {
        mSearchProductFragment.clearProducts();
        mSearchStoreFragment.clearCities();
        mLoading.setVisibility(View.VISIBLE);
        mNoConnectionLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any request that was started is cancelled when the activity is destroyed; a null field
        // means that kind of call was never made.
        if (mSearchCall != null) {
            mSearchCall.cancel();
        }
        if (mSearchByStoreNameCall != null) {
            mSearchByStoreNameCall.cancel();
        }
        if (mSearchByCityCall != null) {
            mSearchByCityCall.cancel();
        }
    }

}
