/*
 * Shows stores on a map and in a list, with a button group that filters by category or switches to
 * an outlet list. Once the map is ready, loadPage either shows stores passed in as JSON or fetches
 * nearby stores for the user's last location. An outlet request fills a separate cache. Both load
 * paths end in showStoreList, which feeds the adapter and redraws numbered markers. Tapping a row
 * or a marker opens a details activity with the store and the current camera. The returned camera
 * is replayed before the view animates back to its saved position.
 */
package pupa.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pupa.android.R;
import pupa.android.StoreDetailsActivity;
import pupa.android.adapters.StoreAdapter;
import pupa.android.adapters.StoreDiffCallback;
import pupa.android.models.Store;
import pupa.android.network.RetrofitClientInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class StoreFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = "AppLog";
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final String STORE_ID_EXTRA = "StoreIdExtra";
    private static final String STORE_INDEX_EXTRA = "StoreIndexExtra";
    private static final String STORE_NAME_EXTRA = "StoreNameExtra";
    private static final String STORE_FULL_ADDRESS_EXTRA = "StoreFullAddressExtra";
    private static final String STORE_PHONE_EXTRA = "StorePhoneExtra";
    private static final String STORE_CATEGORIES_EXTRA = "StoreCategoriesExtra";
    private static final String STORE_LAT_EXTRA = "StoreLatExtra";
    private static final String STORE_LNG_EXTRA = "StoreLngExtra";
    private static final String MAP_LAT_EXTRA = "MapLatExtra";
    private static final String MAP_LNG_EXTRA = "MapLngExtra";
    private static final String MAP_BEARING_EXTRA = "MapBearingExtra";
    private static final String MAP_TILT_EXTRA = "MapTiltExtra";
    private static final String MAP_ZOOM_EXTRA = "MapZoomExtra";
    private static final String EXTRA_STORES_BY_CITY = "StoresByCityExtra";
    private static final String EXTRA_STORES_OUTLET_BY_CITY = "StoresOutletByCity";
    private static final String EXTRA_STORES_OUTLET_BY_NAME = "StoresOutletByName";
    /**
     * Request code for the details activity; onActivityResult handles only results carrying this
     * code.
     */
    private static final int CAMERA_POSITION_REQUEST_CODE = 101;
    /**
     * Zoom used when centering on the fetch coordinates; MAX_ZOOM is the close-up applied to a
     * store when its details open.
     */
    private static final int BASE_ZOOM = 13;
    private static final int MAX_ZOOM = 18;

    private MapView mMapView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgress;
    private MaterialButtonToggleGroup mToggleGroup;
    private LinearLayout mNoConnectionLayout;
    private StoreAdapter mStoreAdapter;
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationClient;
    private boolean canUseUserLocation;
    /**
     * Cached lists, null until loaded. mStores holds nearby or searched stores and mOutlets holds
     * outlets, so switching filters reuses a list instead of fetching it again.
     */
    private List<Store> mStores;
    private List<Store> mOutlets;
    private CameraPosition mLastCameraPosition;
    /**
     * Set when details open and cleared in onResume, so repeated taps during the transition start
     * only one activity.
     */
    private boolean isDetailsOpen;
    private boolean isFromSearch;
    /**
     * Latest requests, kept so onDestroy can cancel them.
     */
    private Call<List<Store>> mStoresCall, mOutletsCall;
    private String outletByName;
    private String outletByCity;


    /**
     * Takes stores as a JSON string, parsed in onCreate. Null outlet filters are left out of the
     * arguments, so they read back as null and loadOutletList falls through to the next option.
     */
    public static StoreFragment newInstance(String stores, String outletByCity, String outletByName) {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_STORES_BY_CITY, stores);
        if (outletByCity!=null) {
            args.putString(EXTRA_STORES_OUTLET_BY_CITY, outletByCity);
        }
        if (outletByName!=null) {
            args.putString(EXTRA_STORES_OUTLET_BY_NAME, outletByName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stores JSON argument, Gson yields null and the first load goes to the network.
        if (getArguments() != null){
            outletByName = getArguments().getString(EXTRA_STORES_OUTLET_BY_NAME);
            outletByCity = getArguments().getString(EXTRA_STORES_OUTLET_BY_CITY);
            String json = getArguments().getString(EXTRA_STORES_BY_CITY);
            Gson gson = new Gson();
            Type type = new TypeToken<List<Store>>() {}.getType();
            mStores = gson.fromJson(json, type);
            // Marks stores that came from a search so the first loadPage shows them without a
            // network call.
            isFromSearch = mStores != null;
            if (mStores != null) {
                // Passed-in stores are numbered now, because they never pass through the network
                // callbacks that number fetched lists.
                setStoresIndices(mStores);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.fragment_store, container, false);

        // The MapView gets its own nested state bundle, written in onSaveInstanceState under the
        // same key.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mMapView = vRoot.findViewById(R.id.map);
        mMapView.onCreate(mapViewBundle);
        // onMapReady fires later, and it starts the first load, since markers need mMap.
        mMapView.getMapAsync(this);

        // Initialize filter button group
        mToggleGroup = vRoot.findViewById(R.id.toggle_button_group);
        mToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // Tapping the checked button clears the group; checking it again keeps one filter
            // always selected. For example, a second tap on treatment re-checks treatment.
            if (group.getCheckedButtonId() == View.NO_ID) {
                group.check(checkedId);
            } else if (isChecked){
                switch (checkedId) {
                    case R.id.treatment_button:
                        // Category filters reuse the cached stores when present. Otherwise the
                        // list is emptied and a fetch runs, whose result is filtered by the same
                        // category.
                        if (mStores != null) {
                            showStoreList(getString(R.string.map_category_treatment));
                        } else {
                            mStoreAdapter.submitList(new ArrayList<>());
                            loadPage(getString(R.string.map_category_treatment));
                        }
                        break;
                    case R.id.make_up_button:
                        if (mStores != null) {
                            showStoreList(getString(R.string.map_category_make_up));
                        } else {
                            mStoreAdapter.submitList(new ArrayList<>());
                            loadPage(getString(R.string.map_category_make_up));
                        }
                        break;
                    // Outlets have their own cache and request, independent of mStores.
                    case R.id.outlet_button:
                        if (mOutlets != null) {
                            showStoreList(getString(R.string.map_category_outlet));
                        } else {
                            mStoreAdapter.submitList(new ArrayList<>());
                            loadOutletList();
                        }
                        break;
                    default:
                        if (mStores != null) {
                            showStoreList(null);
                        } else {
                            mStoreAdapter.submitList(new ArrayList<>());
                            loadPage(null);
                        }
                        break;
                }
            }
        });

        // Initialize SwipeRefreshLayout
        mSwipeRefreshLayout = vRoot.findViewById(R.id.swipe_refresh);
        // A swipe reloads whatever filter is checked; see reload.
        mSwipeRefreshLayout.setOnRefreshListener(this::reload);

        // Initialize progress bar and no connection view
        mProgress = vRoot.findViewById(R.id.loading);
        mNoConnectionLayout = vRoot.findViewById(R.id.no_connection);
        MaterialButton reload = vRoot.findViewById(R.id.reload_button);
        // The button shown in the no-connection view.
        reload.setOnClickListener(v -> onReloadClick());

        RecyclerView recyclerView = vRoot.findViewById(R.id.list);
        // The click gives a position in the adapter's current list, which may be a filtered
        // subset, so the store is looked up there.
        mStoreAdapter = new StoreAdapter(new StoreDiffCallback(), position -> {
            Store store = mStoreAdapter.getCurrentList().get(position);
            loadDetails(store);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Row changes don't resize the list's RecyclerView, so it skips re-measuring on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mStoreAdapter);

        return vRoot;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The client is used only in loadPage when canUseUserLocation is true.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        // Tags hold the store's 1-based index from loadMarkers. The match searches only the stores
        // now shown, and returning true consumes the click.
        mMap.setOnMarkerClickListener(marker -> {
            for (Store store : mStoreAdapter.getCurrentList()) {
                if (store.getIndex() == (int) marker.getTag()) {
                    loadDetails(store);
                }
            }
            return true;
        });
        // Coarse location permission is checked once here. Without it, every load uses the fixed
        // fallback coordinates.
        canUseUserLocation = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        loadPage(null);
    }

    private void loadPage(String category) {
        // During a swipe refresh, the swipe indicator already shows progress, so the bar stays
        // hidden.
        if (!mSwipeRefreshLayout.isRefreshing()){
            mProgress.setVisibility(View.VISIBLE);
        }
        // The filter buttons and error view are hidden while loading; showStoreList or onFailure
        // shows them again.
        mToggleGroup.setVisibility(View.GONE);
        mNoConnectionLayout.setVisibility(View.GONE);
        Log.d(TAG, "isFromSearch " + isFromSearch);
        // Only the first load after creation takes this branch; clearing the flag makes later
        // reloads fetch nearby stores.
        if (isFromSearch && mStores != null) {
            showStoreList(category);
            // Fits the camera to all passed-in stores instead of centering on a single point,
            // since search results may not be near the user; an empty result leaves it.
            if (!mStores.isEmpty()) {
                initCamera();
            }
            isFromSearch = false;
        } else if (canUseUserLocation) {
            // Get user's current location (usually the last one registered)
            mFusedLocationClient.getLastLocation().addOnSuccessListener(requireActivity(), location -> {
                if (location != null) {
                    loadStoreList(location.getLatitude(), location.getLongitude(), category);
                } else {
                    // Default Milan coordinates when location unknown
                    loadStoreList(45.46427, 9.18951, category);
                }
            });
        } else {
            // The same fallback point applies when location permission is not granted.
            loadStoreList(45.46427, 9.18951, category);
        }
    }

    /**
     * reload runs before the bar is shown. Showing the bar first would make reload see VISIBLE and
     * start no request.
     */
    private void onReloadClick() {
        reload();
        mProgress.setVisibility(View.VISIBLE);
    }

    private void reload() {
        // A visible progress bar means a load is already underway, so a swipe then only stops the
        // refresh indicator instead of sending a second request.
        if (mProgress.getVisibility() == View.VISIBLE) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            switch (mToggleGroup.getCheckedButtonId()) {
                case R.id.treatment_button:
                    loadPage(getString(R.string.map_category_treatment));
                    break;
                case R.id.make_up_button:
                    loadPage(getString(R.string.map_category_make_up));
                    break;
                case R.id.outlet_button:
                    loadOutletList();
                    break;
                default:
                    loadPage(null);
            }
        }
    }

    /**
     * Fits all stores into view, not a single point.
     */
    private void initCamera() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Builder.build() throws on an empty builder, so loadPage calls this only when mStores
        // holds at least one store.
        for (Store store : mStores) {
            builder.include(new LatLng(store.getLocation().getLatitude(), store.getLocation().getLongitude()));
        }
        LatLngBounds bounds = builder.build();
        Resources resources = getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int height = mMapView.getHeight();
        // The width comes from the screen and the height from the map view. Padding is 10% of the
        // height, so a 1200 px tall map gets 120 px.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (height * 0.10)));

    }

    /**
     * Centers on the coordinates used for the fetch, which may be the fallback point, not on the
     * stores themselves.
     */
    private void initCamera(double lat, double lng) {
        LatLng userLocation = new LatLng(lat, lng);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, BASE_ZOOM));
    }

    private void loadStoreList(double lat, double lng, String category) {

        // Only the result of the latest request is stored; it is kept for cancellation in
        // onDestroy.
        Call<List<Store>> call = RetrofitClientInstance.getInstance().getService().getStoresNearby(lat, lng);
        mStoresCall = call;
        call.enqueue(new Callback<List<Store>>() {
            @Override
            public void onResponse(Call<List<Store>> call, Response<List<Store>> response) {
                // A null body, as from an error response, is shown as a failure.
                mStores = response.body();
                if (mStores != null) {
                    // Fetched lists are renumbered from 1 before display, so markers and details
                    // see fresh indices.
                    setStoresIndices(mStores);
                    showStoreList(category);
                    // The camera moves only on success, so a failed load leaves the map where it
                    // was.
                    initCamera(lat, lng);
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<List<Store>> call, Throwable t) {
                // A call cancelled in onDestroy still ends here, after the fragment is gone.
                if (call.isCanceled()) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                mToggleGroup.setVisibility(View.VISIBLE);
                // The full-screen error appears only when nothing is listed; with a list already
                // shown, a toast is used instead.
                if (mStoreAdapter.getCurrentList().isEmpty()) {
                    mNoConnectionLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_connection_error_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadOutletList() {
        if (!mSwipeRefreshLayout.isRefreshing()){
            mProgress.setVisibility(View.VISIBLE);
        }
        mToggleGroup.setVisibility(View.GONE);
        mNoConnectionLayout.setVisibility(View.GONE);
        // The filter order is city first, then name, and otherwise all outlets. Only one of these
        // requests is sent.
        if (outletByCity != null) {
            mOutletsCall = RetrofitClientInstance.getInstance().getService().getOutletsByCity(outletByCity);
        } else if (outletByName != null){
            mOutletsCall = RetrofitClientInstance.getInstance().getService().getOutletsByName(outletByName);
        } else {
            mOutletsCall = RetrofitClientInstance.getInstance().getService().getOutlets();
        }
        mOutletsCall.enqueue(new Callback<List<Store>>() {
            @Override
            public void onResponse(Call<List<Store>> call, Response<List<Store>> response) {
                // An error response stores null here before onFailure runs, so the check below
                // then sees no outlets and shows the full error view.
                mOutlets = response.body();
                if (mOutlets != null) {
                    setStoresIndices(mOutlets);
                    showStoreList(getString(R.string.map_category_outlet));
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<List<Store>> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                mToggleGroup.setVisibility(View.VISIBLE);
                // With no outlets loaded, the list is also emptied so it doesn't show stores from
                // another filter.
                if (mOutlets == null) {
                    mNoConnectionLayout.setVisibility(View.VISIBLE);
                    mStoreAdapter.submitList(new ArrayList<>());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_connection_error_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Assigns 1-based positions, so three stores get 1, 2 and 3. The numbers appear on markers and
     * serve as marker tags.
     */
    private void setStoresIndices(List<Store> stores) {
        for (int i = 0; i < stores.size(); i++) {
            stores.get(i).setIndex(i + 1);
        }
    }

    private void showStoreList(String category) {

        if (category == null) {
            // No category shows all of mStores.
            mStoreAdapter.submitList(mStores);
            loadMarkers(mStores);
        } else if (category.equals(getString(R.string.map_category_outlet))){
            mStoreAdapter.submitList(mOutlets);
            loadMarkers(mOutlets);
        } else {
            // Filtering keeps the indices from the full list. Stores 1, 2 and 3 filtered to 1 and
            // 3 keep those labels on the map.
            List<Store> storesFiltered = new ArrayList<>();
            for (Store store : mStores) {
                // Matching is an exact tag match against the category label string.
                if (store.getTags().contains(category)) {
                    storesFiltered.add(store);
                }
            }
            loadMarkers(storesFiltered);
            mStoreAdapter.submitList(storesFiltered);
        }
        // This runs after both the adapter and the markers are updated; it resets every loading
        // indicator for any category.
        mProgress.setVisibility(View.GONE);
        mToggleGroup.setVisibility(View.VISIBLE);
        mNoConnectionLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void loadMarkers(List<Store> stores){
        // Network callbacks can arrive after the fragment is detached, and requireActivity would
        // throw then.
        if (!isAdded()) {
            return;
        }
        // Existing markers are removed first, so the map shows only the given list.
        mMap.clear();
        Drawable markerDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_marker);
        // The drawable and paint are set up once and drawn onto a fresh 128x128 bitmap for each
        // store.
        markerDrawable.setBounds(0, 0, 128, 128);
        Paint paint = new Paint();
        paint.setTextSize(35);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Store store : stores) {
            Bitmap markerBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            markerDrawable.draw(canvas);
            // The index is drawn centered horizontally at x 64, with its baseline at y 52.
            canvas.drawText(String.valueOf(store.getIndex()), 64,52, paint);
            LatLng location = new LatLng(store.getLocation().getLatitude(), store.getLocation().getLongitude());
            mMap.addMarker(new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)))
                    .setTag(store.getIndex());
            markerBitmap.recycle();
        }
    }

    private void loadDetails(Store store) {
        // Further calls are ignored until onResume resets the flag.
        if (!isDetailsOpen) {
            isDetailsOpen = true;
            // The map view is the shared element of the scene transition into the details
            // activity.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), mMapView, mMapView.getTransitionName());
            Intent intent = new Intent(requireActivity(), StoreDetailsActivity.class);
            intent.putExtra(STORE_ID_EXTRA, store.getId());
            intent.putExtra(STORE_INDEX_EXTRA, store.getIndex());
            intent.putExtra(STORE_NAME_EXTRA, store.getName());
            intent.putExtra(STORE_FULL_ADDRESS_EXTRA, store.getFullAddress());
            intent.putExtra(STORE_PHONE_EXTRA, store.getPhone());
            intent.putExtra(STORE_CATEGORIES_EXTRA, store.getTags());
            intent.putExtra(STORE_LAT_EXTRA, store.getLocation().getLatitude());
            intent.putExtra(STORE_LNG_EXTRA, store.getLocation().getLongitude());
            // The current camera goes to the details activity under the MAP_* keys, the same keys
            // read back from its result.
            CameraPosition cameraPosition = mMap.getCameraPosition();
            intent.putExtra(MAP_LAT_EXTRA, cameraPosition.target.latitude);
            intent.putExtra(MAP_LNG_EXTRA, cameraPosition.target.longitude);
            intent.putExtra(MAP_BEARING_EXTRA, cameraPosition.bearing);
            intent.putExtra(MAP_TILT_EXTRA, cameraPosition.tilt);
            intent.putExtra(MAP_ZOOM_EXTRA, cameraPosition.zoom);
            startActivityForResult(intent, CAMERA_POSITION_REQUEST_CODE, options.toBundle());
            // The position before the close-up zoom is saved; onActivityResult animates back to
            // it.
            mLastCameraPosition = mMap.getCameraPosition();
            LatLng storePosition = new LatLng(store.getLocation().getLatitude(), store.getLocation().getLongitude());
            // The camera moves instantly, with no animation, to the store at MAX_ZOOM.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storePosition, MAX_ZOOM));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_POSITION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data!= null) {
                    // Missing extras default to 0, so an incomplete result places the camera at
                    // 0,0 with zoom 0 before the animation back.
                    double lat = data.getDoubleExtra(MAP_LAT_EXTRA, 0);
                    double lng = data.getDoubleExtra(MAP_LNG_EXTRA, 0);
                    LatLng latLng = new LatLng(lat, lng);
                    float bearing = data.getFloatExtra(MAP_BEARING_EXTRA, 0);
                    float tilt = data.getFloatExtra(MAP_TILT_EXTRA, 0);
                    float zoom = data.getFloatExtra(MAP_ZOOM_EXTRA, 0);
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(latLng)
                            .bearing(bearing)
                            .tilt(tilt)
                            .zoom(zoom).build();
                    // The jump to the returned camera comes first, then the animation to the
                    // position saved in loadDetails.
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mLastCameraPosition));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The nested bundle is reused if present, otherwise created. The MapView then writes its
        // state into it, and onCreateView reads it back.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        mMapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The MapView needs every lifecycle event passed to it. Reopening this screen also allows
        // details to be opened again.
        mMapView.onResume();
        isDetailsOpen = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
        // A refresh indicator left running would otherwise still be showing when the screen
        // returns.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        // The map pauses before the fragment does, the reverse of the order in onResume.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The map is destroyed before the requests are cancelled.
        mMapView.onDestroy();
        // Pending requests are cancelled; their callbacks then return without touching views
        // after the fragment is destroyed.
        if (mOutletsCall != null) {
            mOutletsCall.cancel();
        }
        if (mStoresCall != null) {
            mStoresCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded so the map can release memory it holds.
        mMapView.onLowMemory();
    }
}
