package pupa.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

import pupa.android.CouponsDetailsActivity;
import pupa.android.R;
import pupa.android.adapters.CouponClickHandler;
import pupa.android.adapters.CouponsAdapter;
import pupa.android.adapters.CouponsDiffCallback;
import pupa.android.models.Coupon;
import pupa.android.models.CouponNetworkObject;
import pupa.android.network.RetrofitClientInstance;
import pupa.android.network.Tracking;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Fragment that shows the coupons for the user.
 * Coupons are downloaded on the {@link CouponsFragment#onActivityCreated(Bundle)}.
 * If the coupons cannot be loaded an error layout is shown, otherwise a list of coupons is
 * shown and the user can:
 *  - mark a coupon as "Liked" sending this information to the server;
 *  - share a coupon by another app;
 *  - see all the coupon's details on {@link CouponsDetailsActivity}.
 */
public class CouponsFragment extends Fragment {

    // Token reference
    private String mUserToken;

    // Communication code
    private static final String LIKED_EXTRA = "CouponLiked";
    private static final String TOKEN_EXTRA = "UserTokenExtra";
    private static final String ID_EXTRA = "CouponIdExtra";
    /**
     * Request code used to match the CouponsDetailsActivity result in onActivityResult.
     */
    private static final int LIKE_CODE = 1000;

    // Views
    private LinearLayout mNoConnectionLayout;
    private RecyclerView mRecyclerView;
    private CouponsAdapter mCouponsAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgress;

    // Retrofit calls
    private Call<CouponNetworkObject> mCouponsCall;
    private Call<Void> mLikeCall;

    // blocks further clicks until the current action has been handled
    private boolean isClicked = false;

    // reference for onClick action
    private int mLastPositionClicked;

    // Location reference
    private Location mUserLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_coupons, container, false);

        mNoConnectionLayout = root.findViewById(R.id.no_connection);

        mRecyclerView = root.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        mSwipeRefreshLayout = root.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this::reload);

        MaterialButton mReloadButton = root.findViewById(R.id.reload_button);
        mReloadButton.setOnClickListener(v -> onReloadClick());

        mProgress = root.findViewById(R.id.loading);

        MaterialCardView mBannerCard = root.findViewById(R.id.banner);
        mBannerCard.setOnClickListener(v -> {
            // The banner shares the isClicked flag with the list buttons; it is reset only in
            // onResume, after the browser is left.
            if (!isClicked) {
                isClicked = true;
                // send tracking event for the banner click
                Tracking.sendPromotionButtonEvent(mUserLocation);
                // send the user to the external web page
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.coupon_banner_link))));
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs =
                requireActivity().getSharedPreferences(getString(R.string.shared_preference), Context.MODE_PRIVATE);
        mUserToken = prefs.getString(getString(R.string.shared_preference_token), null);

        // The request may be sent before the adapter is created below; the callback runs later on
        // the main thread, by which time mCouponsAdapter is set.
        loadCoupons();

        // The location may stay null when permission is missing or no last location is known; the
        // tracking event is then sent with null.
        getUserLocation();

        CouponClickHandler clickHandler = new CouponClickHandler() {
            @Override
            public void onLikeButtonClick(int position) {
                onLikeClick(position);
            }

            @Override
            public void onShareButtonClick(int position) {
                onShareClick(position);
            }

            @Override
            public void onReadButtonClick(int position) {
                onReadClick(position);
            }
        };
        mCouponsAdapter = new CouponsAdapter(new CouponsDiffCallback(), clickHandler);
        mRecyclerView.setAdapter(mCouponsAdapter);
    }

    /**
     * Gets the last known "coarse" location of the user, used to post the promotion tracking event.
     */
    private void getUserLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The listener is tied to the activity, so it is removed when the activity stops.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(requireActivity(), location -> mUserLocation = location);
        }
    }

    /**
     * Loads the coupons for the user calling the server
     */
    private void loadCoupons() {
        mNoConnectionLayout.setVisibility(View.GONE);
        mCouponsCall = RetrofitClientInstance.getInstance().getService().getCoupons(mUserToken);
        mCouponsCall.enqueue(new Callback<CouponNetworkObject>() {
            @Override
            public void onResponse(Call<CouponNetworkObject> call, Response<CouponNetworkObject> response) {
                // A response with no body, such as an HTTP error, is shown as a failure.
                if (response.body() != null) {
                    // A copy is submitted so the adapter's list differs from the response list.
                    mCouponsAdapter.submitList(new ArrayList<>(response.body().getCoupons()));
                    stopLoading();
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<CouponNetworkObject> call, Throwable t) {
                // A call cancelled in onDestroy still ends here, after the fragment is gone.
                if (call.isCanceled()) {
                    return;
                }
                stopLoading();
                // The error layout is shown only when nothing has been loaded yet; otherwise the
                // old coupons stay with a toast.
                if (mCouponsAdapter.getCurrentList().isEmpty()) {
                    mNoConnectionLayout.setVisibility(View.VISIBLE);        // error layout
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_connection_error_toast),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops the progressbar and the swipe refresh loading view.
     */
    private void stopLoading() {
        mProgress.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called in onRefresh.
     * If the original call is still running (loading spinner visible), stop the
     * {@link SwipeRefreshLayout} view. Otherwise load the coupons.
     */
    private void reload() {
        // A visible progress bar means a load is still running, so the pull gesture only closes
        // the swipe spinner and starts no second call.
        if (mProgress.getVisibility() == View.VISIBLE) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            loadCoupons();
        }
    }

    /**
     * Called by the retry button, calls reload() and displays the loading spinner.
     */
    private void onReloadClick() {
        // reload() is called while the spinner is still hidden, so it always starts a load; the
        // spinner is shown after.
        reload();
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the coupon to be liked (and inversed if already set).
     * If the server answers with success (i.e.: onResponse) update the ui.
     * If the server answers with an error or does not answer (i.e.: onFailure)
     * show an error message on the ui (Toast).
     * @param position position of the coupon in the {@link RecyclerView}
     */
    private void onLikeClick(int position) {
        // isClicked blocks a second like until this call ends, avoiding two toggles that would
        // cancel out.
        if (!isClicked) {
            isClicked = true;
            Coupon coupon = mCouponsAdapter.getCurrentList().get(position);
            int couponId = coupon.getId();
            mLikeCall = RetrofitClientInstance.getInstance().getService().setCouponLike(couponId, mUserToken);
            mLikeCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Only a successful response flips the local like state; an HTTP error is a
                    // failure.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    coupon.setUserLike(!coupon.isUserLike());
                    // The payload is the coupon, so the adapter can update the row without
                    // rebinding it in full.
                    mCouponsAdapter.notifyItemChanged(position, coupon);
                    isClicked = false;
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (call.isCanceled()) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.no_connection_error_toast),
                            Toast.LENGTH_SHORT).show();
                    isClicked = false;
                }
            });
        }
    }

    /**
     * Shares the coupon readable info by another app.
     * Posts a tracking event.
     * @param position position of the coupon in the {@link RecyclerView}
     */
    private void onShareClick(int position) {
        // isClicked stays true after sharing until onResume, which runs when the chooser returns.
        if (!isClicked) {
            isClicked = true;
            Coupon coupon = mCouponsAdapter.getCurrentList().get(position);
            String couponToShareAsString = getString(R.string.coupon_share, coupon.getContent(),
                    coupon.getStartValidity(), coupon.getEndValidity(), coupon.getCode());
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, couponToShareAsString);
            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, null));

            Tracking.sendCouponShareEvent(coupon.getId());
        }
    }

    /**
     * Opens the detailed view for the coupon on the {@link CouponsDetailsActivity}.
     * @param position position of the coupon in the {@link RecyclerView}
     */
    private void onReadClick(int position) {
        if (!isClicked) {
            isClicked = true;
            Coupon coupon = mCouponsAdapter.getCurrentList().get(position);
            Intent couponIntent = new Intent(requireActivity(), CouponsDetailsActivity.class);
            couponIntent.putExtra(ID_EXTRA, coupon.getId());
            couponIntent.putExtra(TOKEN_EXTRA, mUserToken);
            startActivityForResult(couponIntent, LIKE_CODE);
            // Kept so onActivityResult knows which row to update; it assumes the list has not
            // changed meanwhile.
            mLastPositionClicked = position;
        }
    }

    /**
     * Result from {@link CouponsDetailsActivity}.
     * Updates the like on the coupon that has been modified on {@link CouponsDetailsActivity}.
     * @param requestCode request reference
     * @param resultCode result reference
     * @param data data from {@link CouponsDetailsActivity}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing LIKED_EXTRA counts as not liked.
        if (requestCode == LIKE_CODE && resultCode == Activity.RESULT_OK && data != null) {
            boolean mLiked = data.getBooleanExtra(LIKED_EXTRA, false);
            Coupon coupon = mCouponsAdapter.getCurrentList().get(mLastPositionClicked);
            if (coupon.isUserLike() != mLiked) {
                coupon.setUserLike(mLiked);
            }
            mCouponsAdapter.notifyItemChanged(mLastPositionClicked, coupon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from any opened screen (browser, chooser, details) unlocks clicks again.
        isClicked = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending calls are cancelled; their callbacks then return without touching the UI of a
        // destroyed fragment.
        if (mCouponsCall != null) {
            mCouponsCall.cancel();
        }
        if (mLikeCall != null) {
            mLikeCall.cancel();
        }
    }
}
