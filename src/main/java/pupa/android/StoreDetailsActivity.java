/*
 * Shows one store's details and its position on an embedded MapView. The store fields and a
 * starting camera position come in as intent extras. onCreate fills the text views, starts loading
 * the map asynchronously and sends a store-select tracking event. Once the map is ready, it jumps
 * to the incoming camera, adds a numbered marker for the store and animates to it at MAX_ZOOM. On
 * back, the current camera goes out under the same MAP_* keys it came in with, and the lifecycle
 * callbacks are forwarded to the MapView.
 */
package pupa.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textview.MaterialTextView;

import pupa.android.network.Tracking;

public class StoreDetailsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * The zoom level used when animating onto the store marker.
     */
    private static final int MAX_ZOOM = 18;

    private static final String STORE_ID_EXTRA = "StoreIdExtra";
    private static final String STORE_INDEX_EXTRA = "StoreIndexExtra";
    private static final String STORE_NAME_EXTRA = "StoreNameExtra";
    private static final String STORE_FULL_ADDRESS_EXTRA = "StoreFullAddressExtra";
    private static final String STORE_CATEGORIES_EXTRA = "StoreCategoriesExtra";
    private static final String STORE_PHONE_EXTRA = "StorePhoneExtra";
    private static final String STORE_LAT_EXTRA = "StoreLatExtra";
    private static final String STORE_LNG_EXTRA = "StoreLngExtra";
    /**
     * The MAP_* keys work in both directions: onCreate reads them as the starting camera and
     * onBackPressed writes them as the result.
     */
    private static final String MAP_LAT_EXTRA = "MapLatExtra";
    private static final String MAP_LNG_EXTRA = "MapLngExtra";
    private static final String MAP_BEARING_EXTRA = "MapBearingExtra";
    private static final String MAP_TILT_EXTRA = "MapTiltExtra";
    private static final String MAP_ZOOM_EXTRA = "MapZoomExtra";
    /**
     * The key under which the MapView's own state is nested in the activity's saved state.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewDetailsBundleKey";

    private MapView mMapView;

    /**
     * Built in onCreate and used once, in onMapReady.
     */
    private CameraPosition mCameraPosition;
    private GoogleMap mMap;

    private String mStoreId;
    private int mStoreIndex;
    private LatLng mStoreLatLng;
    /**
     * Stays null until a last-location lookup succeeds. Navigation tracking sends whatever this
     * holds at the time.
     */
    private Location mUserLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_details);

        Bundle mapViewBundle = null;
        // On recreation the nested bundle is handed to the MapView so it can restore itself; on
        // first launch it is null.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mMapView = findViewById(R.id.map);
        mMapView.onCreate(mapViewBundle);
        // onMapReady arrives later, so mMap stays null until then.
        mMapView.getMapAsync(this);

        Intent intent = getIntent();
        mStoreId = intent.getStringExtra(STORE_ID_EXTRA);
        mStoreIndex = intent.getIntExtra(STORE_INDEX_EXTRA, 0);
        String phone = intent.getStringExtra(STORE_PHONE_EXTRA);

        // Missing coordinate extras default to 0, which puts the marker and the directions
        // destination at 0,0.
        double storeLat = intent.getDoubleExtra(STORE_LAT_EXTRA, 0);
        double storeLng = intent.getDoubleExtra(STORE_LNG_EXTRA, 0);
        mStoreLatLng = new LatLng(storeLat, storeLng);

        ((MaterialTextView) findViewById(R.id.index)).setText(String.valueOf(mStoreIndex));
        ((MaterialTextView) findViewById(R.id.name)).setText(intent.getStringExtra(STORE_NAME_EXTRA));
        ((MaterialTextView) findViewById(R.id.address)).setText(intent.getStringExtra(STORE_FULL_ADDRESS_EXTRA));
        ((MaterialTextView) findViewById(R.id.category)).setText(intent.getStringExtra(STORE_CATEGORIES_EXTRA));

        MaterialTextView phoneText = findViewById(R.id.phone);
        // A null phone hides the view. Otherwise the whole number is underlined, and a tap opens
        // the dialer with it.
        if (phone != null) {
            SpannableString phoneSpannable = new SpannableString(phone);
            phoneSpannable.setSpan(new UnderlineSpan(), 0, phoneSpannable.length(), 0);
            phoneText.setText(phoneSpannable);
            phoneText.setOnClickListener(view -> onPhoneClick(phone));
        } else {
            phoneText.setVisibility(View.GONE);
        }

        findViewById(R.id.navigation_button).setOnClickListener(view -> onNavigationButtonClick());

        // Missing camera extras default to zero, which means an unrotated, untilted view at zoom
        // 0, the most zoomed-out level.
        double mapLat = intent.getDoubleExtra(MAP_LAT_EXTRA, 0);
        double mapLng = intent.getDoubleExtra(MAP_LNG_EXTRA, 0);
        LatLng mapLatLng = new LatLng(mapLat, mapLng);
        float mapBearing = intent.getFloatExtra(MAP_BEARING_EXTRA, 0F);
        float mapTilt = intent.getFloatExtra(MAP_TILT_EXTRA, 0F);
        float mapZoom = intent.getFloatExtra(MAP_ZOOM_EXTRA, 0F);

        mCameraPosition = CameraPosition.builder()
                .target(mapLatLng)
                .bearing(mapBearing)
                .tilt(mapTilt)
                .zoom(mapZoom)
                .build();

        getUserLocation();

    }

    private void getUserLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // With coarse location granted, the event is sent when the last location arrives, and that
        // location can be null if none is cached. Without the permission, the event goes out at
        // once with mUserLocation, which is still null at this point.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        mUserLocation = location;
                        Tracking.sendStoreSelectEvent(mStoreId, location);
                    });
        } else {
            Tracking.sendStoreSelectEvent(mStoreId, mUserLocation);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        // Moving to the caller's camera first makes the animation start from the caller's view
        // rather than from the map's default.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));

        Marker marker = loadMarker();

        // Centres on the marker just added and zooms to MAX_ZOOM.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), MAX_ZOOM));

    }

    private void onPhoneClick(String phone){
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);
    }

    private void onNavigationButtonClick() {
        // The directions link takes the store's latitude and longitude as its destination. The
        // navigate event carries the store id and whatever user location is held.
        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + mStoreLatLng.latitude + "," + mStoreLatLng.longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
        Tracking.sendStoreNavigateEvent(mStoreId, mUserLocation);
    }

    /**
     * Draws the selected-marker drawable into a 128x128 bitmap, then writes the store index over
     * it as 35px centred text. With centre alignment, x 64 is the horizontal middle, and y 52 is
     * the text baseline, above the bitmap's vertical midpoint. It needs mMap to be set, so it is
     * called only from onMapReady.
     */
    private  Marker loadMarker() {

        Drawable drawable = ContextCompat.getDrawable(StoreDetailsActivity.this, R.drawable.ic_marker_selected);
        drawable.setBounds(0, 0, 128, 128);
        Paint paint = new Paint();
        paint.setTextSize(35);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        canvas.drawText(String.valueOf(mStoreIndex), 64, 52, paint);
        return mMap.addMarker(new MarkerOptions()
                .position(mStoreLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
    }

    @Override
    public void onBackPressed() {
        // The map may not be ready yet if back is pressed right after opening
        if (mMap != null) {
            Intent intent = new Intent();
            CameraPosition cameraPosition = mMap.getCameraPosition();
            intent.putExtra(MAP_LAT_EXTRA, cameraPosition.target.latitude);
            intent.putExtra(MAP_LNG_EXTRA, cameraPosition.target.longitude);
            intent.putExtra(MAP_BEARING_EXTRA, cameraPosition.bearing);
            intent.putExtra(MAP_TILT_EXTRA, cameraPosition.tilt);
            intent.putExtra(MAP_ZOOM_EXTRA, cameraPosition.zoom);
            setResult(RESULT_OK, intent);
        }
        // The result is set before super, which finishes the activity, so the camera goes back to
        // the caller. If the map is not ready, no result is set.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it returns the camera as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    protected void onPause() {
        // In pause and destroy the MapView is notified before super; in start, resume, stop and
        // low memory it is notified after.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // An existing nested bundle is reused, or a new one is created and attached, and the
        // MapView writes its state into it. onCreate reads it back under the same key.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }

        mMapView.onSaveInstanceState(mapViewBundle);
    }

}
