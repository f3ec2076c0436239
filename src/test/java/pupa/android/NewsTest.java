/*
 * Opens the news section in MainActivity with a saved device token and drives the feed's paging,
 * like, share and reload, then builds NewsDetailsActivity from the intent the feed starts.
 * Outcomes are read from rows after a layout pass, from the news fetched from the backend with the
 * same token, and from the newest tracking event, whose path ends in the news id. openSection
 * fills the shared main and mainController fields, which later steps use to destroy the screen or
 * to hand a details result back.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pupa.android.models.News;
import pupa.android.network.RetrofitClientInstance;
import pupa.backend.Backend;

/**
 * News feed (pages, like, share, errors, leaving) and news details (like result back to the feed,
 * errors).
 */
public class NewsTest extends AppTest {

    /**
     * Saved as auth_token and passed to backendNews, so likes made on screen and checks through
     * the service belong to the same device.
     */
    private static final String DEVICE = "device-1";

    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /** Opens the feed from the bottom navigation of the main screen. */
    private RecyclerView openSection() {
        prefs().edit().putString("auth_token", DEVICE).commit();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_news);
        // swipe_refresh marks the feed as inflated; the first page may still be loading.
        waitFor("the feed", () -> main.findViewById(R.id.swipe_refresh) != null);
        return main.findViewById(R.id.list);
    }

    /** Opens the feed and waits for the first page. */
    private RecyclerView openFeed() {
        RecyclerView list = openSection();
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** A view of a row, after laying the screen out as shown, shorter than the first page. */
    private static View row(RecyclerView list, int position, int id) {
        // At this size only the top rows have view holders, so rows further down need a scroll and
        // a new layout first.
        layOut(list.getRootView(), 480, 800);
        return row(list, position).findViewById(id);
    }

    private static News backendNews(int id) throws IOException {
        return RetrofitClientInstance.getInstance().getService().getNewsById(id, DEVICE).execute().body();
    }

    /** Waits for the news event and returns its name. */
    private static Object newsEvent(int id) {
        // Matches the exact path with this id, so an event for another news item cannot end the
        // wait.
        waitFor("the news event", () -> ("events/news/" + id).equals(lastEventPath()));
        List<Backend.Event> events = Backend.events();
        return events.get(events.size() - 1).body.get("event");
    }

    @Test
    public void feedAppendsNextPageAndStopsAfterLast() {
        RecyclerView list = openFeed();
        // The first page holds exactly NEWS_PAGE_SIZE items.
        assertEquals(Backend.NEWS_PAGE_SIZE, list.getAdapter().getItemCount());
        assertEquals("Nuova collezione primavera", text(row(list, 0, R.id.title)));

        View loadingMore = main.findViewById(R.id.loading_more);
        // Scrolling far past the end asks for the next page: loading_more shows at once, then
        // hides when the page lands and the list reaches 7 items.
        list.scrollBy(0, 100000);
        assertEquals(View.VISIBLE, loadingMore.getVisibility());
        waitFor("page 2", () -> list.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, loadingMore.getVisibility());

        // Lays out again after the list grew and scrolls to the end; page 2 is the last, so no
        // request starts, the spinner stays hidden, and row 6 holds the last news.
        layOut(list.getRootView(), 480, 800);
        list.scrollBy(0, 100000);
        assertEquals("no page after the last", View.GONE, loadingMore.getVisibility());
        assertEquals("Cura delle mani in inverno", text(row(list, 6, R.id.title)));
    }

    @Test
    public void likeInFeedTogglesThisDevicesLikeAndCount() throws IOException {
        RecyclerView list = openFeed();
        // The first tap raises the count from 12 to 13 and sets this device's like; the second tap
        // undoes both, back to 12.
        row(list, 0, R.id.like_button).performClick();
        waitFor("liked", () -> "13".equals(text(row(list, 0, R.id.like_button))));
        assertTrue(backendNews(101).isUserLike());
        assertEquals(13, backendNews(101).getLikes());

        row(list, 0, R.id.like_button).performClick();
        waitFor("unliked", () -> "12".equals(text(row(list, 0, R.id.like_button))));
        assertFalse(backendNews(101).isUserLike());
        assertEquals(12, backendNews(101).getLikes());
    }

    @Test
    public void shareSendsEventAndTheNewsText() {
        RecyclerView list = openFeed();
        row(list, 0, R.id.share_button).performClick();

        // Share starts a chooser whose send intent carries the news text and link on two lines,
        // and records the share event for news 101.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Nuova collezione primavera: colori freschi e leggeri.\nhttps://www.shop.example/primavera",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News share: start", newsEvent(101));
    }

    @Test
    public void feedErrorStatusShowsTheErrorAndReloadLoads() {
        // The feed request fails with 500; after reset, reload brings back a full first page.
        Backend.answerBare("news", 500);
        RecyclerView list = openSection();
        waitForError(main);

        Backend.reset();
        main.findViewById(R.id.reload_button).performClick();
        waitFor("the first page", () -> list.getAdapter().getItemCount() == Backend.NEWS_PAGE_SIZE);
    }

    @Test
    public void leavingWhileALikeIsSentIsQuiet() {
        RecyclerView list = openFeed();
        // Destroys the screen while the like is in flight; settle lets its answer arrive, and the
        // test passes if nothing throws.
        row(list, 0, R.id.like_button).performClick();
        mainController.pause().stop().destroy();
        settle();
    }

    @Test
    public void detailsErrorStatusesShowTheErrorAndStoreNoLike() {
        // Built from id and token extras, and the news request fails; after reset only the like is
        // refused with 401, so the count stays at 12.
        Backend.answerBare("news/101", 500);
        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, new Intent(app, NewsDetailsActivity.class)
                .putExtra("NewsIdExtra", 101).putExtra("UserTokenExtra", DEVICE)).setup().get();
        waitForError(details);

        Backend.reset();
        Backend.answerBare("news/101/like", 401);
        details.findViewById(R.id.reload_button).performClick();
        assertLikeRefused(details, "12");
    }

    @Test
    public void detailsLikeComesBackToTheFeedOnce() throws IOException {
        RecyclerView list = openFeed();
        // read_button queues the details start; the built details record the open event, and a
        // like there raises 12 to 13.
        row(list, 0, R.id.read_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), opened.getComponent().getClassName());

        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, opened).setup().get();
        waitFor("the news", () -> details.findViewById(R.id.buttons_bar).getVisibility() == View.VISIBLE);
        assertEquals("Nuova collezione primavera", text(details.findViewById(R.id.title)));
        assertTrue(text(details.findViewById(R.id.text)).contains("tonalità di ombretti"));
        assertEquals("News open", newsEvent(101));

        View like = details.findViewById(R.id.like_button);
        like.performClick();
        waitFor("liked", () -> "13".equals(text(like)));
        assertTrue(backendNews(101).isUserLike());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        // Handing RESULT_OK back to main leaves row 0 at 13, not 14, so the like made in the
        // details is counted only once.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13", text(row(list, 0, R.id.like_button)));
    }
}
