/*
 * Shows one product, choosing between a live-product fragment and a legacy-or-archive fragment,
 * and acts as the listener those fragments use for location, the loading bar and the connection
 * error panel. When the product came from search by name, the live fragment is shown at once.
 * Otherwise the id is looked up by barcode and the response code decides: 204 shows the live
 * fragment, 200 with a body shows the legacy fragment, and anything else shows a not-found dialog.
 * The barcode response is stored so that a reload can reuse it without a new request.
 */
package pupa.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import pupa.android.fragments.LegacyOrArchiveProductDetailsFragment;
import pupa.android.fragments.LiveProductDetailsFragment;
import pupa.android.fragments.OnLegacyOrArchiveProductDetailsInteractionListener;
import pupa.android.fragments.OnProductDetailsInteractionListener;
import pupa.android.models.LegacyOrArchiveProduct;
import pupa.android.models.LegacyOrArchiveProductNetworkObject;
import pupa.android.network.RetrofitClientInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity to show product details.
 */
public class ProductDetailsActivity extends AppCompatActivity implements OnProductDetailsInteractionListener, OnLegacyOrArchiveProductDetailsInteractionListener {

    /**
     * Intent extra keys read in onCreate: the product id or name, and whether the product came
     * from search by name.
     */
    private static final String PRODUCT_ID = "Pid";
    private static final String PRODUCT_FROM_SEARCH = "ProductFromSearch";

    private ProgressBar mProgressBar;
    private LinearLayout mNoConnectionLayout;

    private Call<LegacyOrArchiveProductNetworkObject> mCall;

    private LegacyOrArchiveProductNetworkObject mLegacyOrArchiveProductNetworkObject;
    /**
     * HTTP status of the barcode lookup; the field default 0 means no response has arrived yet,
     * which onReloadClick uses to decide whether to repeat the request.
     */
    private int mBarcodeCallResponseCode;

    /**
     * Set once in onCreate and also passed on to the live fragment.
     */
    private boolean isFromProductSearchByName;
    private Location mUserLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgressBar = findViewById(R.id.loading);
        mNoConnectionLayout = findViewById(R.id.no_connection);
        MaterialButton mReloadButton = findViewById(R.id.reload_button);

        Intent intent = getIntent();
        String pid = intent.getStringExtra(PRODUCT_ID);
        isFromProductSearchByName = intent.getBooleanExtra(PRODUCT_FROM_SEARCH, false);

        // Reload reuses the pid read from the launching intent.
        mReloadButton.setOnClickListener(view -> {
            onReloadClick(pid);
            mProgressBar.setVisibility(View.VISIBLE);
        });

        initUserLocation();

        checkProductType(pid);
    }

    /**
     * Method to choose how to show the product. Shows a live product directly when it comes
     * from the search by name, otherwise looks the product up by its barcode first.
     *
     * @param pid can be Product ID or Product name.
     */
    private void checkProductType(String pid) {
        if (isFromProductSearchByName) {
            loadLiveProductFragment(pid);
        } else {
            // Every HTTP answer, error statuses included, reaches onResponse; only transport
            // failures and cancellation reach onFailure.
            mCall = RetrofitClientInstance.getInstance().getService().getProductInfoByBarcode(pid);
            mCall.enqueue(new Callback<LegacyOrArchiveProductNetworkObject>() {
                @Override
                public void onResponse(@NonNull Call<LegacyOrArchiveProductNetworkObject> call, @NonNull Response<LegacyOrArchiveProductNetworkObject> response) {
                    mLegacyOrArchiveProductNetworkObject = response.body();
                    // The code is stored before the fragment is chosen, so a later reload can make
                    // the same choice without a new request.
                    mBarcodeCallResponseCode = response.code();
                    loadProductFragment(pid);
                }

                @Override
                public void onFailure(@NonNull Call<LegacyOrArchiveProductNetworkObject> call, @NonNull Throwable t) {
                    showConnectionError();
                }
            });
        }
    }

    /**
     * Method to check the code from the barcode request and choose what fragment to be shown.
     *
     * @param pid can be Product ID or Product name.
     */
    private void loadProductFragment(String pid) {
        // For example, a 204 answer routes to the live fragment, a 200 with a parsed body routes
        // to the legacy fragment, and a 404, or a 200 with a null body, shows the dialog.
        if (mBarcodeCallResponseCode == 204) {
            loadLiveProductFragment(pid);
        } else if (mBarcodeCallResponseCode == 200 && mLegacyOrArchiveProductNetworkObject != null) {
            loadLegacyOrArchiveProductFragment(productToJson(mLegacyOrArchiveProductNetworkObject.getProduct()));
            // The live path does not hide the loading bar here; that is left to the stopLoading
            // and showConnectionError listener calls.
            stopLoading();
        } else {
            showProductNotFoundDialog();
        }
    }

    private void showProductNotFoundDialog() {
        // Built as non-cancelable, so Back or an outside tap cannot dismiss it; the close button
        // is the only way out, and it also finishes the activity.
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .show();
        // The layout is set after show(), and the close button is then looked up on the dialog.
        alertDialog.setContentView(R.layout.dialog_product_not_found);

        MaterialButton closeButton = alertDialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> {
            alertDialog.dismiss();
            finish();
        });
    }

    /**
     * Method to show the fragment with live products.
     *
     * @param pid can be Product ID or Product name.
     */
    private void loadLiveProductFragment(String pid) {
        LiveProductDetailsFragment fragment = LiveProductDetailsFragment.newInstance(pid, isFromProductSearchByName);
        // Replaces the fragment of an earlier load, so a reload shows one page.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }

    /**
     * Method to show the fragment with old products.
     *
     * @param productJson product from the server serialized to json
     */
    private void loadLegacyOrArchiveProductFragment(String productJson) {
        LegacyOrArchiveProductDetailsFragment fragment = LegacyOrArchiveProductDetailsFragment.newInstance(productJson);
        // Unlike the live fragment, this one is added to the back stack, which is why
        // onBackPressed checks for a single entry.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private String productToJson(LegacyOrArchiveProduct product) {
        // The anonymous TypeToken gives Gson the declared type; the resulting string is what the
        // fragment receives as its argument.
        return new Gson().toJson(product, new TypeToken<LegacyOrArchiveProduct>() {
        }.getType());
    }

    /**
     * Method that handles reload onClick event.
     *
     * @param pid can be Product ID or Product name.
     */
    private void onReloadClick(String pid) {
        // Example: after a failed first request the code is still 0, so the barcode request is
        // repeated; after a 500 answer the code is 500, so the stored answer is evaluated again
        // and the not-found dialog returns without a request. On the search path the code also
        // stays 0, so the live fragment is placed again.
        if (mBarcodeCallResponseCode == 0) {
            checkProductType(pid);
        } else {
            loadProductFragment(pid);
        }
        mNoConnectionLayout.setVisibility(View.GONE);
    }

    @Override
    public Location getUserLocation() {
        // Can be null until the location callback arrives, and stays null when the permission is
        // not granted.
        return mUserLocation;
    }

    @Override
    public void startLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopLoading() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showConnectionError() {
        mProgressBar.setVisibility(View.GONE);
        mNoConnectionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Method that requests location from phone for tracking.
     */
    private void initUserLocation() {
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The callback can deliver null when no location is cached.
            locationProviderClient.getLastLocation().addOnSuccessListener(this, location -> mUserLocation = location);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item, including the up arrow, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the legacy fragment is on the back stack; popping it would leave
        // an empty container, so the activity closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mCall stays null on the search-by-name path, where no barcode request is made.
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
