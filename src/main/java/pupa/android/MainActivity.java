package pupa.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import pupa.android.fragments.BeautyFragment;
import pupa.android.fragments.CouponsFragment;
import pupa.android.fragments.HomeFragment;
import pupa.android.fragments.MenuActivity;
import pupa.android.fragments.NewsFragment;
import pupa.android.fragments.OnHomeInteractionListener;
import pupa.android.fragments.StoreFragment;
import pupa.android.network.Tracking;

/**
 * Main screen: hosts the home hub and the sections of the bottom navigation, starts the barcode
 * scan, and handles the answers of the search and the account menu.
 */
public class MainActivity extends AppCompatActivity implements OnHomeInteractionListener {

    private static final String TAG = "AppLog";

    /**
     * Set to true by NotificationWorker's review reminder, which opens the saved products.
     */
    private static final String EXTRA_FRAGMENT = "LaunchFragment";

    /**
     * Result keys written by SearchActivity and its two fragments.
     */
    private static final String EXTRA_IS_BARCODE = "SearchBarcodeExtra";
    /**
     * The city and name of a store search travel under this key plus "City" or "Name", e.g.
     * "SearchStoresExtraCity".
     */
    private static final String EXTRA_IS_USER_LOCATION = "SearchUserLocationExtra";
    private static final String EXTRA_IS_STORES = "SearchStoresExtra";
    private static final String EXTRA_STORES = "StoresExtra";

    private static final String PRODUCT_ID = "Pid";

    /**
     * These codes must differ from IntentIntegrator.REQUEST_CODE, because any result with the
     * zxing code is taken as a scan first.
     */
    static final int SEARCH_REQUEST_CODE = 200;
    static final int MENU_REQUEST_CODE = 201;
    private static final int LOCATION_REQUEST_CODE = 202;

    /**
     * MenuActivity answers with this code when the user asks for the store map.
     */
    public static final int MENU_RESULT_STORE = 1;

    private BottomNavigationView mBottomNavigationView;
    private Location mUserLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_menu).setOnClickListener(v -> openMenu());
        findViewById(R.id.btn_search).setOnClickListener(v -> openSearch());

        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setOnItemSelectedListener(item -> onNavigationSelection(item.getItemId()));

        // Fragments are restored by the fragment manager after a recreation, so the first one is
        // only added on a fresh start.
        if (savedInstanceState == null) {
            // On a recreation the restored fragment stays, and this extra is not read again.
            if (getIntent().getBooleanExtra(EXTRA_FRAGMENT, false)) {
                mBottomNavigationView.setSelectedItemId(R.id.action_beauty);
            } else {
                showHome();
            }
        }

        // The permission is asked on every creation. While it is denied, mUserLocation stays null
        // and the scan events are sent without a location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getUserLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_REQUEST_CODE);
        }
    }

    /**
     * The review reminder reuses a running MainActivity (CLEAR_TOP with singleTop), so its extra
     * arrives here instead of in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls now return this intent rather than the first one.
        setIntent(intent);
        // Without the extra the current section stays. Home is not shown here.
        if (intent.getBooleanExtra(EXTRA_FRAGMENT, false)) {
            mBottomNavigationView.setSelectedItemId(R.id.action_beauty);
        }
    }

    @Override
    public void onHomeMenuSelection(int selection) {
        // -1 comes from the home store card, which has no item in the bottom navigation.
        if (selection == -1) {
            // -1 cannot collide with a menu item, since generated resource ids are positive.
            showStores(new StoreFragment());
        } else {
            mBottomNavigationView.setSelectedItemId(selection);
        }
    }

    /**
     * Returns true when the item is to be shown as selected. The scan slot only starts the
     * scanner, so the selection stays where it was.
     */
    private boolean onNavigationSelection(int itemId) {
        if (itemId == R.id.action_news) {
            showFragment(new NewsFragment());
        } else if (itemId == R.id.action_beauty) {
            showFragment(new BeautyFragment());
        } else if (itemId == R.id.action_coupons) {
            showFragment(new CouponsFragment());
        } else if (itemId == R.id.action_none) {
            Tracking.sendScanButtonEvent(mUserLocation);
            startScan();
            // Returning false keeps the previous item checked while the scanner opens.
            return false;
        }
        return true;
    }

    private void showFragment(Fragment fragment) {
        // Replaced without the back stack. Back navigation is handled in onBackPressed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commit();
    }

    /**
     * Home and the store map have no item of their own, so the empty scan slot is marked as
     * selected and no section looks active.
     */
    private void showHome() {
        // setChecked does not call the selection listener, so marking the scan slot does not start
        // the scanner.
        mBottomNavigationView.getMenu().findItem(R.id.action_none).setChecked(true);
        showFragment(new HomeFragment());
    }

    private void showStores(StoreFragment storeFragment) {
        mBottomNavigationView.getMenu().findItem(R.id.action_none).setChecked(true);
        showFragment(storeFragment);
    }

    /**
     * Opens ScanActivity as the zxing capture screen; the code comes back in onActivityResult
     * under IntentIntegrator.REQUEST_CODE.
     */
    private void startScan() {
        new IntentIntegrator(this)
                .setCaptureActivity(ScanActivity.class)
                .setPrompt(getString(R.string.main_scan_prompt))
                .initiateScan();
    }

    private void openSearch() {
        startActivityForResult(new Intent(this, SearchActivity.class), SEARCH_REQUEST_CODE);
    }

    private void openMenu() {
        startActivityForResult(new Intent(this, MenuActivity.class), MENU_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for every other request code, which lets the other
        // results reach the branches below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // A cancelled scan carries no contents and opens nothing.
            if (scanResult.getContents() != null) {
                Intent intent = new Intent(this, ProductDetailsActivity.class);
                intent.putExtra(PRODUCT_ID, scanResult.getContents());
                startActivity(intent);
            }
        } else if (requestCode == SEARCH_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            onSearchResult(data);
        } else if (requestCode == MENU_REQUEST_CODE && resultCode == MENU_RESULT_STORE) {
            showStores(new StoreFragment());
        }
    }

    /**
     * SearchActivity finishes with one of three answers: scan a barcode, show the stores near the
     * user, or show the stores it found (as JSON, with the searched city or store name).
     */
    private void onSearchResult(Intent data) {
        if (data.getBooleanExtra(EXTRA_IS_BARCODE, false)) {
            Tracking.sendSearchScanButtonEvent(mUserLocation);
            startScan();
        } else if (data.getBooleanExtra(EXTRA_IS_USER_LOCATION, false)) {
            showStores(new StoreFragment());
        } else if (data.getBooleanExtra(EXTRA_IS_STORES, false)) {
            showStores(StoreFragment.newInstance(data.getStringExtra(EXTRA_STORES),
                    data.getStringExtra(EXTRA_IS_STORES + "City"),
                    data.getStringExtra(EXTRA_IS_STORES + "Name")));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted, so the length is checked first.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation();
        }
    }

    /**
     * Reads the last known location, keeps it for the scan tracking events and reports it. Without
     * Play services the task fails and the location stays unknown.
     */
    @SuppressLint("MissingPermission")
    private void getUserLocation() {
        // The last location is null when the device has no recent fix. The earlier value, if any,
        // is then kept and nothing is reported.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(this, location -> {
                    if (location != null) {
                        mUserLocation = location;
                        Tracking.sendPositionEvent(location);
                    }
                })
                .addOnFailureListener(this, e -> Log.d(TAG, "last location unavailable: " + e.getMessage()));
    }

    /**
     * Back from a section returns to the home hub; back from home leaves the app.
     */
    @Override
    public void onBackPressed() {
        // Any other content, including an empty container, goes back to home.
        if (getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            showHome();
        }
    }
}
