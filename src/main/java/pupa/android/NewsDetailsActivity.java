/*
 * Shows one news item fetched from the server by the id and token passed in the launching intent,
 * and reports user actions as tracking events. onCreate wires the views and sends an open event
 * once, with the device's last known location when coarse-location permission is granted. It then
 * starts loadNewsById, whose callback fills the views and attaches handlers for like, share,
 * read-more and play. The isClicked flag is shared by all four handlers so one tap starts at most
 * one action; it is cleared when a like request ends and in onResume after returning from a
 * launched screen. Pending requests are cancelled in onDestroy, and a successful like sets a
 * result for the caller.
 */
package pupa.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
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
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import pupa.android.models.News;
import pupa.android.network.RetrofitClientInstance;
import pupa.android.network.Tracking;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Activity to show news details
 */
public class NewsDetailsActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the first three are read in onCreate, and LIKED_EXTRA is written into the
     * result intent after a like request succeeds.
     */
    private static final String PUSH_EXTRA = "PushNotificationExtra";
    private static final String TOKEN_EXTRA = "UserTokenExtra";
    private static final String ID_EXTRA = "NewsIdExtra";
    private static final String LIKED_EXTRA = "Liked";

    private ImageView mImageView;
    private MaterialTextView mTitleText;
    private LinearLayout mButtonsLayout;
    private MaterialTextView mTextText;
    private MaterialButton mPlayButton;
    private MaterialButton mMoreButton;
    private MaterialButton mShareButton;
    private MaterialButton mLikeButton;
    private ProgressBar mLoadingBar;
    private LinearLayout mNoConnectionLayout;

    /**
     * Kept so onDestroy can cancel requests still in flight; mNewsCall is replaced on each reload.
     */
    private Call<News> mNewsCall;
    private Call<Void> mLikeCall;

    /**
     * Filled asynchronously from the last known location; it stays null without the permission or
     * until the location callback runs, and tracking calls then receive null.
     */
    private Location mUserLocation;

    /**
     * Double-tap guard shared by the like, share, more and play handlers; while it is true, each
     * of those handlers ignores taps.
     */
    private boolean isClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mImageView = findViewById(R.id.image);
        mTitleText = findViewById(R.id.title);
        mTextText = findViewById(R.id.text);
        mShareButton = findViewById(R.id.share_button);
        mMoreButton = findViewById(R.id.more_button);
        mPlayButton = findViewById(R.id.play_button);
        mLoadingBar = findViewById(R.id.loading);
        mButtonsLayout = findViewById(R.id.buttons_bar);
        mLikeButton = findViewById(R.id.like_button);
        mNoConnectionLayout = findViewById(R.id.no_connection);

        MaterialButton mReloadButton = findViewById(R.id.reload_button);

        Intent intent = getIntent();
        // A missing id extra gives 0, which is still sent to the server and to tracking.
        int newsId = intent.getIntExtra(ID_EXTRA, 0);
        String token = intent.getStringExtra(TOKEN_EXTRA);
        String push = intent.getStringExtra(PUSH_EXTRA);

        // The reload listener captures the id and token read here, so a reload always refetches
        // the same news.
        mReloadButton.setOnClickListener(view -> onReloadClick(newsId, token));

        // The open event is started before the news request and does not wait for it.
        getUserLocation(newsId, push);

        loadNewsById(newsId, token);
    }

    /**
     * Method to check user location for sending tracking data to a server
     *
     * @param newsId id of the shown news
     * @param push   type of the push the news was opened from, if any
     */
    private void getUserLocation(int newsId, String push) {
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Without the permission the last-location lookup is skipped and the open event is sent at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The listener is bound to this activity, so it is dropped if the activity stops
            // first; the delivered location can also be null when the device has none cached.
            locationProviderClient.getLastLocation().addOnSuccessListener(this,
                    location -> {
                        mUserLocation = location;
                        sendOpenNewsTracking(newsId, push, location);
                    });
        } else {
            // On this path mUserLocation has not been set yet, so the event is sent with a null
            // location.
            sendOpenNewsTracking(newsId, push, mUserLocation);
        }
    }

    /**
     * Method to send user open event to the server
     *
     * @param newsId   id of the shown news
     * @param push     type of the push the news was opened from, if any
     * @param location user location
     */
    private void sendOpenNewsTracking(int newsId, String push, Location location) {
        // The push value picks the event: "video" and "news" map to their push-open events, and
        // null or any other value counts as a plain open; calling equals on the literal keeps a
        // null push from throwing.
        if ("video".equals(push)) {
            Tracking.sendNewsVideoPushOpenEvent(newsId, location);
        } else if ("news".equals(push)) {
            Tracking.sendNewsPushOpenEvent(newsId, location);
        } else {
            Tracking.sendNewsOpenEvent(newsId, location);
        }
    }

    /**
     * Method to get news details from the server
     *
     * @param id    news id
     * @param token user's authentication token
     */
    private void loadNewsById(int id, String token) {
        // Hides the error panel from a previous failed attempt before retrying.
        mNoConnectionLayout.setVisibility(View.GONE);

        mNewsCall = RetrofitClientInstance.getInstance().getService().getNewsById(id, token);
        mNewsCall.enqueue(new Callback<News>() {
            @Override
            public void onResponse(@NonNull Call<News> call, @NonNull Response<News> response) {
                News news = response.body();

                // A null body (for example an error status) is shown as a failure.
                if (news != null) {
                    mLoadingBar.setVisibility(View.GONE);
                    mButtonsLayout.setVisibility(View.VISIBLE);

                    // Glide ties the request to the image view's context, shows the placeholder
                    // until the image arrives, then cross-fades to it.
                    Glide.with(mImageView.getContext())
                            .load(news.getImage())
                            .placeholder(R.drawable.image_placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(mImageView);

                    mTitleText.setText(news.getTitle());

                    // Converting the HTML to a Spanned and then to a plain String drops markup and
                    // styling; trim removes the leading and trailing blank lines that block tags
                    // leave.
                    mTextText.setText(HtmlCompat.fromHtml(news.getContent(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());

                    mLikeButton.setText(String.valueOf(news.getLikes()));
                    // The filled heart marks a news the user already likes, the outline heart one
                    // they do not.
                    mLikeButton.setIcon(getDrawable(news.isUserLike() ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp));

                    // The handlers receive this same News instance, so a like toggles its
                    // isUserLike flag in place.
                    mLikeButton.setOnClickListener(view -> onLikeClick(news, token));

                    mShareButton.setOnClickListener(view -> onShareClick(news));

                    // Only one of the two action buttons remains: with no link the read-more
                    // button is hidden and play is wired, with a link play is hidden and read-more
                    // opens that link.
                    if (news.getLink() == null) {
                        mMoreButton.setVisibility(View.GONE);
                        mPlayButton.setOnClickListener(view -> onPlayClick(news));
                    } else {
                        mPlayButton.setVisibility(View.GONE);
                        mMoreButton.setOnClickListener(view -> onMoreClick(news.getId(), news.getLink()));
                    }
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<News> call, @NonNull Throwable t) {
                // Reached on network errors, on an error status (see onResponse) and when
                // onDestroy cancels the call.
                mLoadingBar.setVisibility(View.GONE);
                mNoConnectionLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Method to reload news details
     *
     * @param id    news id
     * @param token user's authentication token
     */
    private void onReloadClick(int id, String token) {
        // The loading bar was hidden by the failure callback, so it is shown again before the new
        // request.
        mLoadingBar.setVisibility(View.VISIBLE);
        loadNewsById(id, token);
    }

    /**
     * Method that handles like button onClick event
     *
     * @param news  liked news
     * @param token user's authentication token
     */
    private void onLikeClick(News news, String token) {
        // While a like request is pending, further like taps do nothing; isClicked is cleared in
        // both callbacks.
        if (!isClicked) {
            isClicked = true;

            mLikeCall = RetrofitClientInstance.getInstance().getService().setLike(news.getId(), token);
            mLikeCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    // Only a successful response flips the like state locally; an error status
                    // is a failure.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // The icon is set for the state after toggling, so a liked news gets the
                    // outline heart and an unliked one the filled heart; the flag itself is
                    // flipped next.
                    if (news.isUserLike()) {
                        mLikeButton.setIcon(getDrawable(R.drawable.ic_favorite_border_black_24dp));
                    } else {
                        mLikeButton.setIcon(getDrawable(R.drawable.ic_favorite_black_24dp));
                    }
                    news.setUserLike(!news.isUserLike());

                    mLikeButton.setText(String.valueOf(news.getLikes()));

                    // The caller receives the new like state in LIKED_EXTRA with RESULT_OK; each
                    // later like overwrites this result, so the last one wins.
                    Intent intent = new Intent();
                    intent.putExtra(LIKED_EXTRA, news.isUserLike());
                    setResult(Activity.RESULT_OK, intent);

                    isClicked = false;
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    // Shown for network errors and for non-success statuses routed here from
                    // onResponse; the button's icon and text are left unchanged.
                    Toast.makeText(NewsDetailsActivity.this, getString(R.string.no_connection_error_toast), Toast.LENGTH_SHORT).show();
                    isClicked = false;
                }
            });
        }
    }

    /**
     * Method that handles share button onClick event
     *
     * @param news news to share
     */
    private void onShareClick(News news) {
        if (!isClicked) {
            isClicked = true;

            String shareMessage;

            // The share text is chosen by priority: a YouTube link wins, then a web link, and
            // otherwise the share content alone; the YouTube case sends a video share event, the
            // other two a plain share event.
            if (!TextUtils.isEmpty(news.getYoutubeLink())) {
                shareMessage = getString(R.string.news_youtube_share, news.getTitle(), news.getYoutubeLink());
                Tracking.sendNewsVideoShareEvent(news.getId(), mUserLocation);
            } else if (!TextUtils.isEmpty(news.getLink())) {
                shareMessage = getString(R.string.news_full_share, news.getShareContent(), news.getLink());
                Tracking.sendNewsShareEvent(news.getId(), mUserLocation);
            } else {
                shareMessage = getString(R.string.news_share, news.getShareContent());
                Tracking.sendNewsShareEvent(news.getId(), mUserLocation);
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            sendIntent.setType("text/plain");

            // A chooser lets the user pick the target app; isClicked stays true until onResume
            // runs when this screen returns to the foreground.
            startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    /**
     * Method that handles more button onClick event.
     *
     * @param id   news id
     * @param link link to open
     */
    private void onMoreClick(int id, String link) {
        if (!isClicked) {
            isClicked = true;

            Tracking.sendNewsMoreLinkEvent(id, mUserLocation);

            // Opens the link in whichever app handles ACTION_VIEW for that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /**
     * Method that handles play button onClick event.
     *
     * @param news video news to play
     */
    private void onPlayClick(News news) {
        if (!isClicked) {
            isClicked = true;

            // Builds an intent for the standalone YouTube player with the key from resources,
            // passing getYoutubeLink() as the video argument.
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, getString(R.string.youtube_key), news.getYoutubeLink());
            startActivity(intent);

            // The play event is sent after the player activity has been started.
            Tracking.sendNewsVideoPlayEvent(news.getId(), mUserLocation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the double-tap guard after returning from a chooser, browser or player, so the
        // buttons respond again.
        isClicked = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each call is null until it is first created; mLikeCall exists only after the first like
        // tap.
        if (mNewsCall != null) {
            mNewsCall.cancel();
        }
        if (mLikeCall != null) {
            mLikeCall.cancel();
        }
    }
}
