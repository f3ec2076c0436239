package pupa.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import pupa.android.models.Coupon;
import pupa.android.network.RetrofitClientInstance;
import pupa.android.network.Tracking;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Activity to show coupon details
 */
public class CouponsDetailsActivity extends AppCompatActivity {

    /**
     * Intent extra keys. Callers must put their values under exactly these strings, and
     * CouponsFragment reads LIKED_EXTRA back from the result.
     */
    private static final String PUSH_EXTRA = "PushNotificationExtra";
    private static final String TOKEN_EXTRA = "UserTokenExtra";
    private static final String ID_EXTRA = "CouponIdExtra";
    private static final String LIKED_EXTRA = "CouponLiked";

    /**
     * Push type of a coupon notification, as "news" and "video" are for news.
     */
    private static final String PUSH_COUPON = "coupon";

    private ImageView mImageView;
    private MaterialTextView mTitleText;
    private MaterialTextView mValidityText;
    private MaterialTextView mTextText;
    private MaterialTextView mCodeText;
    private LinearLayout mButtonsLayout;
    private MaterialButton mCopyButton;
    private MaterialButton mMoreButton;
    private MaterialButton mShareButton;
    private MaterialButton mLikeButton;
    private ProgressBar mLoadingBar;
    private LinearLayout mNoConnectionLayout;

    private Call<Coupon> mCouponCall;
    private Call<Void> mLikeCall;

    /**
     * One guard shared by like, share and more, so a double tap starts one action only. The like
     * callbacks clear it, and onResume clears it after the chooser or browser returns.
     */
    private boolean isClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons_details);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mImageView = findViewById(R.id.image);
        mTitleText = findViewById(R.id.title);
        mValidityText = findViewById(R.id.validity);
        mTextText = findViewById(R.id.text);
        mCodeText = findViewById(R.id.code);
        mCopyButton = findViewById(R.id.copy_button);
        mShareButton = findViewById(R.id.share_button);
        mMoreButton = findViewById(R.id.more_button);
        mLoadingBar = findViewById(R.id.loading);
        mButtonsLayout = findViewById(R.id.buttons_bar);
        mLikeButton = findViewById(R.id.like_button);
        mNoConnectionLayout = findViewById(R.id.no_connection);

        MaterialButton mReloadButton = findViewById(R.id.reload_button);

        Intent intent = getIntent();
        // A missing id falls back to 0, and coupon 0 is still requested and tracked.
        int couponId = intent.getIntExtra(ID_EXTRA, 0);
        String token = intent.getStringExtra(TOKEN_EXTRA);
        String push = intent.getStringExtra(PUSH_EXTRA);

        // The reload button reuses the id and token of the launching intent.
        mReloadButton.setOnClickListener(view -> onReloadClick(couponId, token));

        // Coupon events carry no location, so the open event is sent at once.
        sendOpenCouponTracking(couponId, push);

        loadCouponById(couponId, token);
    }

    /**
     * Method to send user open event to the server
     *
     * @param couponId id of the shown coupon
     * @param push     type of the push the coupon was opened from, if any
     */
    private void sendOpenCouponTracking(int couponId, String push) {
        if (PUSH_COUPON.equals(push)) {
            Tracking.sendCouponPushOpenEvent(couponId);
        } else {
            Tracking.sendCouponOpenEvent(couponId);
        }
    }

    /**
     * Method to get coupon details from the server
     *
     * @param id    coupon id
     * @param token user's authentication token
     */
    private void loadCouponById(int id, String token) {
        // A reload hides the error panel first, so only the outcome of this request can show it
        // again.
        mNoConnectionLayout.setVisibility(View.GONE);

        // Each load replaces the stored call, and onDestroy cancels only the latest one.
        mCouponCall = RetrofitClientInstance.getInstance().getService().getCouponById(id, token);
        mCouponCall.enqueue(new Callback<Coupon>() {
            @Override
            public void onResponse(@NonNull Call<Coupon> call, @NonNull Response<Coupon> response) {
                Coupon coupon = response.body();

                if (coupon != null) {
                    mLoadingBar.setVisibility(View.GONE);
                    mButtonsLayout.setVisibility(View.VISIBLE);

                    Glide.with(mImageView.getContext())
                            .load(coupon.getImage())
                            .placeholder(R.drawable.image_placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(mImageView);

                    mTitleText.setText(coupon.getTitle());
                    mValidityText.setText(getString(R.string.coupon_validity, coupon.getStartValidity(), coupon.getEndValidity()));

                    // The HTML is flattened to plain text, as for the news content.
                    mTextText.setText(HtmlCompat.fromHtml(coupon.getContent(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());

                    mCodeText.setText(coupon.getCode());

                    mLikeButton.setText(String.valueOf(coupon.getLikes()));
                    mLikeButton.setIcon(getDrawable(coupon.isUserLike() ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp));

                    // The listeners hold this Coupon instance, and a like toggles its state in
                    // place, so later taps see the new state.
                    mLikeButton.setOnClickListener(view -> onLikeClick(coupon, token));

                    mShareButton.setOnClickListener(view -> onShareClick(coupon));

                    mCopyButton.setOnClickListener(view -> onCopyClick(coupon));

                    // The more button is shown only for a coupon that has a link.
                    if (TextUtils.isEmpty(coupon.getLink())) {
                        mMoreButton.setVisibility(View.GONE);
                    } else {
                        mMoreButton.setOnClickListener(view -> onMoreClick(coupon.getId(), coupon.getLink()));
                    }
                } else {
                    // A null body (for example an error status) is shown as a failure.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Coupon> call, @NonNull Throwable t) {
                mLoadingBar.setVisibility(View.GONE);
                mNoConnectionLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Method to reload coupon details
     *
     * @param id    coupon id
     * @param token user's authentication token
     */
    private void onReloadClick(int id, String token) {
        mLoadingBar.setVisibility(View.VISIBLE);
        loadCouponById(id, token);
    }

    /**
     * Method that handles like button onClick event
     *
     * @param coupon liked coupon
     * @param token  user's authentication token
     */
    private void onLikeClick(Coupon coupon, String token) {
        // A second like request is never sent while one is in flight. Taps in between are dropped.
        if (!isClicked) {
            isClicked = true;

            mLikeCall = RetrofitClientInstance.getInstance().getService().setCouponLike(coupon.getId(), token);
            mLikeCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    // Only a successful response flips the like state; an error status is a
                    // failure.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // The icon is picked from the state before the toggle below, so it shows the
                    // new state.
                    if (coupon.isUserLike()) {
                        mLikeButton.setIcon(getDrawable(R.drawable.ic_favorite_border_black_24dp));
                    } else {
                        mLikeButton.setIcon(getDrawable(R.drawable.ic_favorite_black_24dp));
                    }
                    coupon.setUserLike(!coupon.isUserLike());

                    mLikeButton.setText(String.valueOf(coupon.getLikes()));

                    Intent intent = new Intent();
                    // Hands the new like state back to CouponsFragment.
                    intent.putExtra(LIKED_EXTRA, coupon.isUserLike());
                    // Each successful toggle overwrites the result, so the caller receives only
                    // the final state.
                    setResult(Activity.RESULT_OK, intent);

                    // The guard is released only once the server has answered.
                    isClicked = false;
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    // On failure the coupon and the icon keep their previous state.
                    Toast.makeText(CouponsDetailsActivity.this, getString(R.string.no_connection_error_toast), Toast.LENGTH_SHORT).show();
                    isClicked = false;
                }
            });
        }
    }

    /**
     * Method that handles share button onClick event
     *
     * @param coupon coupon to share
     */
    private void onShareClick(Coupon coupon) {
        // The guard is cleared in onResume, when the chooser returns.
        if (!isClicked) {
            isClicked = true;

            // The content goes into the message as the server sends it, without the HTML
            // flattening used for the text view.
            String shareMessage = getString(R.string.coupon_share, coupon.getContent(),
                    coupon.getStartValidity(), coupon.getEndValidity(), coupon.getCode());

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            sendIntent.setType("text/plain");

            // A null title leaves the chooser with the system's default title.
            startActivity(Intent.createChooser(sendIntent, null));

            // The share event is sent when the chooser opens, whether or not a target is picked.
            Tracking.sendCouponShareEvent(coupon.getId());
        }
    }

    /**
     * Method that handles copy button onClick event: puts the coupon code on the clipboard.
     *
     * @param coupon coupon whose code is copied
     */
    private void onCopyClick(Coupon coupon) {
        // Copy has no guard, so every tap copies the code and sends its own event.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.coupon_details_code_label), coupon.getCode()));

        Toast.makeText(this, getString(R.string.coupon_details_code_copied), Toast.LENGTH_SHORT).show();

        Tracking.sendCouponCopyEvent(coupon.getId());
    }

    /**
     * Method that handles more button onClick event.
     *
     * @param id   coupon id
     * @param link link to open
     */
    private void onMoreClick(int id, String link) {
        if (!isClicked) {
            isClicked = true;

            // The event is recorded before the link is opened, so it counts even if no app handles
            // the link.
            Tracking.sendCouponMoreLinkEvent(id);

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isClicked = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Outstanding requests are cancelled with the screen.
        if (mCouponCall != null) {
            mCouponCall.cancel();
        }
        if (mLikeCall != null) {
            mLikeCall.cancel();
        }
    }
}
