/*
 * Shows a paged news feed in a RecyclerView. Page 1 loads when the activity is created, and
 * further pages load when the user scrolls to the bottom. The next link in each response sets
 * mNextPageIndex, where -1 means no further page. Page 1 replaces the list and later pages are
 * appended to it. All row buttons share the isClicked flag, which blocks further taps until the
 * like call ends or the fragment resumes. Share, more and play send tracking events with the last
 * known location, and a result from the details screen updates the like state of the row that was
 * opened.
 */
package pupa.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.ArrayList;
import java.util.List;

import pupa.android.NewsDetailsActivity;
import pupa.android.R;
import pupa.android.adapters.NewsAdapter;
import pupa.android.adapters.NewsClickHandler;
import pupa.android.adapters.NewsDiffCallback;
import pupa.android.models.News;
import pupa.android.models.NewsNetworkObject;
import pupa.android.network.RetrofitClientInstance;
import pupa.android.network.Tracking;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class NewsFragment extends Fragment {

    /**
     * The news id and token go out to NewsDetailsActivity under these keys, and the liked flag
     * comes back under LIKED_EXTRA.
     */
    private static final String ID_EXTRA = "NewsIdExtra";
    private static final String TOKEN_EXTRA = "UserTokenExtra";
    private static final String LIKED_EXTRA = "Liked";
    /**
     * Request code for the details screen; onActivityResult acts only on this code.
     */
    private static final int LIKE_CODE = 1000;

    private RecyclerView mRecyclerView;
    private LinearLayout mNoConnectionLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgress;
    private ProgressBar mLoadMoreProgress;
    private NewsAdapter mNewsAdapter;
    private Call<NewsNetworkObject> mNewsCall;
    private Call<Void> mLikeCall;
    /**
     * True while a later page is being fetched. It keeps loadMore from starting a second fetch and
     * tells stopLoading to hide the bottom spinner.
     */
    private boolean isLoadingMore;
    private String mUserToken;
    /**
     * Set by every row action and cleared in onResume or when the like call ends, so after another
     * screen opens, taps are ignored until this fragment is visible again.
     */
    private boolean isClicked;
    /**
     * Last known coarse location. It is null until the fused client reports one, or if permission
     * is missing, and it is passed as is to tracking events.
     */
    private Location mUserLocation;
    /**
     * Page to fetch next. It is -1 when the last response had no next link, and loadMore then does
     * nothing.
     */
    private int mNextPageIndex;
    /**
     * Row opened in the details screen, so the like state returned from there is applied to the
     * same row.
     */
    private int mLastPositionClicked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        mNoConnectionLayout = view.findViewById(R.id.no_connection);
        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging, and loadMore itself checks that the
                // list has reached its bottom.
                if (dy > 0) {
                    loadMore();
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this::reload);
        MaterialButton reloadButton = view.findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(v -> onReloadClick());

        mLoadMoreProgress = view.findViewById(R.id.loading_more);
        mProgress = view.findViewById(R.id.loading);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences preferences = requireActivity().getSharedPreferences(getString(R.string.shared_preference), Context.MODE_PRIVATE);
        mUserToken = preferences.getString(getString(R.string.shared_preference_token), null);

        getUserLocation();
        // Loading starts before the adapter is built. This works because the Retrofit callback
        // runs later on the main thread, by which time mNewsAdapter has been set.
        loadNews(1);
        mNewsAdapter = new NewsAdapter(new NewsDiffCallback(), new NewsClickHandler() {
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

            @Override
            public void onMoreButtonClick(int position) {
                onMoreClick(position);
            }

            @Override
            public void onPlayButtonClick(int position) {
                onPlayClick(position);
            }
        });
        mRecyclerView.setAdapter(mNewsAdapter);
    }

    private void getUserLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        // Without coarse location permission no request is made and mUserLocation stays null; the
        // permission is not asked for here.
        if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation may deliver null, which is stored as is; the listener is tied to the
            // activity's lifecycle.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(requireActivity(), location -> mUserLocation = location);
        }
    }

    private void loadNews(final int page) {
        // The no-connection view is hidden before each fetch, and onFailure shows it again only if
        // the list is still empty.
        mNoConnectionLayout.setVisibility(View.GONE);
        // 600 is the image width (query "w") asked of the server for every page.
        mNewsCall = RetrofitClientInstance.getInstance().getService().getNews(page, 600, mUserToken);
        mNewsCall.enqueue(new Callback<NewsNetworkObject>() {
            @Override
            public void onResponse(Call<NewsNetworkObject> call, Response<NewsNetworkObject> response) {
                if (response.body() != null) {
                    if (response.body().getLinks() != null && response.body().getLinks().getNext() != null) {
                        String nextPage = response.body().getLinks().getNext();
                        // The page number is read between the first '=' and the first '&' of the
                        // next link, so "...?page=3&w=600" gives 3. A link with no '&'
                        // after the '=' makes substring throw.
                        int firstEqualCharIndex = nextPage.indexOf("=");
                        int firstAndCharIndex = nextPage.indexOf("&");
                        String nextPageIndex = nextPage.substring(firstEqualCharIndex + 1, firstAndCharIndex);
                        mNextPageIndex = Integer.parseInt(nextPageIndex);
                    } else {
                        // No next link marks the end of the feed, which stops further paging.
                        mNextPageIndex = -1;
                    }
                    List<News> news;
                    // Page 1, whether from the first load or from a refresh, replaces the list.
                    // Other pages copy the current list and append to it, because submitList needs
                    // a new list instance for the diff to see a change.
                    if (page == 1)
                        news = new ArrayList<>();
                    else
                        news = new ArrayList<>(mNewsAdapter.getCurrentList());

                    news.addAll(response.body().getNews());
                    mNewsAdapter.submitList(news);
                    stopLoading();
                } else {
                    // A response with a null body, such as an HTTP error, is shown as a failure.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<NewsNetworkObject> call, Throwable t) {
                // A call cancelled in onDestroy still ends here, after the fragment is gone.
                if (call.isCanceled()) {
                    return;
                }
                // An empty list shows the full-screen no-connection view with its reload button.
                // Otherwise the items stay and only a toast reports the error.
                stopLoading();
                if (mNewsAdapter.getCurrentList().isEmpty()) {
                    mNoConnectionLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_connection_error_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void stopLoading() {
        // Hides every loading indicator, whichever one started the fetch: the bottom spinner, the
        // centre spinner and the swipe refresh.
        if (isLoadingMore) {
            mLoadMoreProgress.setVisibility(View.GONE);
            isLoadingMore = false;
        }
        mProgress.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void loadMore() {
        // A fetch starts only when no page fetch is running, the list cannot scroll further down
        // (direction 1) and a next page exists. For example, with mNextPageIndex 3 at the bottom,
        // page 3 is requested.
        if (!isLoadingMore && !mRecyclerView.canScrollVertically(1) && mNextPageIndex != -1) {
            mLoadMoreProgress.setVisibility(View.VISIBLE);
            loadNews(mNextPageIndex);
            // Setting the flag after enqueue is enough, because the callback is posted to the main
            // thread and cannot run before this method returns.
            isLoadingMore = true;
        }
    }

    private void reload() {
        // While the centre spinner shows, a load is already running, so the swipe gesture is
        // cancelled instead of starting a second one.
        if (mProgress.getVisibility() == View.VISIBLE) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Resetting to 0 clears any -1 end marker, and the page 1 response then sets the real next
        // page.
        mNextPageIndex = 0;
        isLoadingMore = false;

        loadNews(1);
    }

    private void onReloadClick() {
        reload();
        // The spinner is shown after reload, so reload's own spinner check does not see it and
        // cancel this request.
        mProgress.setVisibility(View.VISIBLE);
    }

    private void onLikeClick(final int position) {
        if (!isClicked) {
            isClicked = true;
            News news = mNewsAdapter.getCurrentList().get(position);
            mLikeCall = RetrofitClientInstance.getInstance()
                    .getService().setLike(news.getId(), mUserToken);

            mLikeCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // The like state is flipped locally only on a successful response; an error
                    // code is a failure.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // Update the adapter
                    news.setUserLike(!news.isUserLike());
                    // Passing the item as payload lets the adapter rebind only that row. The
                    // position is the one captured when the button was tapped.
                    mNewsAdapter.notifyItemChanged(position, news);
                    isClicked = false;
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (call.isCanceled()) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.no_connection_error_toast), Toast.LENGTH_SHORT).show();
                    // isClicked is cleared after a failure as well as after success, so the next
                    // like can be sent; a cancelled call returns earlier and leaves it set.
                    isClicked = false;
                }
            });
        }
    }

    private void onShareClick(int position) {
        if (!isClicked) {
            isClicked = true;
            News news = mNewsAdapter.getCurrentList().get(position);

            String newsToShareAsString;

            // The share text depends on what the item has: a YouTube link first, then a web link,
            // otherwise only the share content. Only the YouTube case sends a video share event.
            if (!TextUtils.isEmpty(news.getYoutubeLink())) {
                newsToShareAsString = getString(R.string.news_youtube_share, news.getTitle(), news.getYoutubeLink());
                Tracking.sendNewsVideoShareEvent(news.getId(), mUserLocation);

            } else if (!TextUtils.isEmpty(news.getLink())) {
                newsToShareAsString = getString(R.string.news_full_share, news.getShareContent(), news.getLink());
                Tracking.sendNewsShareEvent(news.getId(), mUserLocation);
            } else {
                newsToShareAsString = getString(R.string.news_share, news.getShareContent());
                Tracking.sendNewsShareEvent(news.getId(), mUserLocation);
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, newsToShareAsString);
            shareIntent.setType("text/plain");
            // A null chooser title uses the system default. isClicked stays set until onResume
            // runs after the chooser closes.
            startActivity(Intent.createChooser(shareIntent, null));
        }
    }

    private void onReadClick(final int position) {
        if (!isClicked) {
            isClicked = true;
            News news = mNewsAdapter.getCurrentList().get(position);
            Intent intent = new Intent(requireActivity(), NewsDetailsActivity.class);
            intent.putExtra(ID_EXTRA, news.getId());
            intent.putExtra(TOKEN_EXTRA, mUserToken);
            // The screen is started for a result so that the like state chosen there can be copied
            // back to this row.
            startActivityForResult(intent, LIKE_CODE);
            mLastPositionClicked = position;
        }
    }

    private void onMoreClick(int position) {
        if (!isClicked) {
            isClicked = true;
            News news = mNewsAdapter.getCurrentList().get(position);
            // The item's link is opened by whichever app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink())));
            Tracking.sendNewsMoreLinkEvent(news.getId(), mUserLocation);
        }
    }

    private void onPlayClick(final int position) {
        if (!isClicked) {
            isClicked = true;
            final News news = mNewsAdapter.getCurrentList().get(position);
            // The YouTube standalone player gets the key from the youtube_key string resource, and
            // the item's YouTube link is passed as the video id.
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(requireActivity(), getString(R.string.youtube_key), news.getYoutubeLink());
            startActivity(intent);
            Tracking.sendNewsVideoPlayEvent(news.getId(), mUserLocation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LIKE_CODE) {
            // Only an OK result that carries data changes the row; a cancelled or empty result
            // leaves the list untouched.
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean liked = data.getBooleanExtra(LIKED_EXTRA, false);
                News news = mNewsAdapter.getCurrentList().get(mLastPositionClicked);
                // The setter runs only when the state differs, but the row is redrawn either way.
                if (news.isUserLike() != liked) {
                    news.setUserLike(liked);
                }
                mNewsAdapter.notifyItemChanged(mLastPositionClicked, news);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from any launched screen re-enables row actions.
        isClicked = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both calls are cancelled; their callbacks then return without touching views or the
        // activity after the fragment is gone.
        if (mNewsCall != null) {
            // Cancelling makes each callback reach onFailure with isCanceled true and return
            // early.
            mNewsCall.cancel();
        }
        if (mLikeCall != null) {
            mLikeCall.cancel();
        }
    }
}
