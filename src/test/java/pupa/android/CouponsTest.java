/*
 * Drives the coupons section inside MainActivity with a saved device token, then builds
 * CouponsDetailsActivity from the intent the list starts. Each outcome is checked on screen,
 * against the coupon fetched from the backend with the same token, and against the last tracking
 * event the backend recorded. openSection fills the shared main and mainController fields, which
 * later steps use to drive the main screen's lifecycle and to hand details results back.
 * openDetails asserts the intent the list started before building the details, so a test must call
 * openList before it opens any details.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import pupa.android.models.Coupon;
import pupa.android.network.RetrofitClientInstance;
import pupa.backend.Backend;

/**
 * Coupons list (like, errors, leaving) and coupon details (open event, like back to the list, copy,
 * share, link).
 */
public class CouponsTest extends AppTest {

    /**
     * Saved as auth_token and also passed to backendCoupon, so a like made on screen and the like
     * read back through the service belong to the same device.
     */
    private static final String DEVICE = "device-1";

    /**
     * Set by openSection, so tests can pause, stop, destroy or resume the main screen after it is
     * built.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /** Opens the coupons from the bottom navigation of the main screen. */
    private RecyclerView openSection() {
        // commit writes synchronously, so the token is saved before the screen is built.
        prefs().edit().putString("auth_token", DEVICE).commit();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_coupons);
        // The banner's presence marks the coupons section as inflated; the list's rows may not
        // have arrived yet.
        waitFor("the coupons", () -> main.findViewById(R.id.banner) != null);
        return main.findViewById(R.id.list);
    }

    /** Opens the coupons and waits for the list. */
    private RecyclerView openList() {
        RecyclerView list = openSection();
        // The adapter can still be null before the first answer, hence the null check before the
        // count.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** A view of a row, after laying the screen out as shown. */
    private static View row(RecyclerView list, int position, int id) {
        // Rows are bound only after a layout pass; the screen is tall enough that later rows, such
        // as position 2, also get view holders.
        layOut(list.getRootView(), 480, 2400);
        return row(list, position).findViewById(id);
    }

    private static Coupon backendCoupon(int id) throws IOException {
        // execute runs the request synchronously on the test thread, and DEVICE as token makes
        // isUserLike report this device's like.
        return RetrofitClientInstance.getInstance().getService().getCouponById(id, DEVICE).execute().body();
    }

    private static void assertEvent(String path, int id) {
        // Waits until the newest event has this path, so an older event with another path cannot
        // end the wait.
        waitFor(path, () -> path.equals(lastEventPath()));
        List<Backend.Event> events = Backend.events();
        // The id is cast to Number so that an Integer, Long or Double id compares the same way.
        assertEquals(id, ((Number) events.get(events.size() - 1).body.get("id")).intValue());
    }

    /** Opens the details of a row as the list does, and waits for the coupon. */
    private ActivityController<CouponsDetailsActivity> openDetails(RecyclerView list, int position) {
        // The click only queues the start; the intent is taken from the queue and the activity is
        // built from it, as Android would.
        row(list, position, R.id.read_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CouponsDetailsActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<CouponsDetailsActivity> details = Robolectric.buildActivity(CouponsDetailsActivity.class, opened).setup();
        // buttons_bar turns visible once the coupon is shown, so it serves as the loaded signal.
        waitFor("the coupon", () -> details.get().findViewById(R.id.buttons_bar).getVisibility() == View.VISIBLE);
        return details;
    }

    @Test
    public void likeInListTogglesThisDevicesLike() throws IOException {
        RecyclerView list = openList();
        // Three seeded coupons, with the welcome coupon at row 0.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Benvenuta: 10% di sconto", text(row(list, 0, R.id.title)));

        // One tap raises the row's count from 5 to 6, and the backend then reports this device's
        // like with 6 likes.
        row(list, 0, R.id.like_button).performClick();
        waitFor("liked", () -> "6".equals(text(row(list, 0, R.id.like_button))));
        assertTrue(backendCoupon(1).isUserLike());
        assertEquals(6, backendCoupon(1).getLikes());
    }

    @Test
    public void errorStatusShowsTheErrorAndReloadLoads() {
        // The coupons request gets a bare 500, so the section opens on the no-connection panel
        // with its spinner stopped.
        Backend.answerBare("coupons", 500);
        RecyclerView list = openSection();
        waitForError(main);

        // reset restores the seed answers; reload must then fill the list with all three coupons.
        Backend.reset();
        main.findViewById(R.id.reload_button).performClick();
        waitFor("the list", () -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void leavingWhileTheListReloadsIsQuiet() {
        openList();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        // Calls the swipe listener directly, as a pull would, then destroys the screen while the
        // reload is in flight; settle lets the answer arrive, and the test passes if nothing
        // throws.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        mainController.pause().stop().destroy();
        settle();
    }

    @Test
    public void detailsShowTheCouponAndReturnTheLike() throws IOException {
        RecyclerView list = openList();
        CouponsDetailsActivity details = openDetails(list, 0).get();
        assertEquals("Benvenuta: 10% di sconto", text(details.findViewById(R.id.title)));
        assertEquals("Valido dal 01/01/2024 al 31/12/2030", text(details.findViewById(R.id.validity)));
        assertEquals("BENVENUTA10", text(details.findViewById(R.id.code)));
        // Opening the details records a coupons/view event carrying coupon id 1.
        assertEvent("coupons/view", 1);

        View like = details.findViewById(R.id.like_button);
        like.performClick();
        waitFor("liked", () -> "6".equals(text(like)));
        assertTrue(backendCoupon(1).isUserLike());
        // A like in the details sets RESULT_OK with CouponLiked true, for the list to read.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        assertTrue(result.getBooleanExtra("CouponLiked", false));

        // Delivers the details result to the main screen as Android would on return; after idling,
        // row 0 reads 6.
        shadowOf(main).receiveResult(details.getIntent(), Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", text(row(list, 0, R.id.like_button)));
    }

    @Test
    public void detailsErrorStatusesShowTheErrorAndStoreNoLike() {
        // Built directly from coupon id and token extras, and the coupon request fails with 500.
        Backend.answerBare("coupons/1", 500);
        CouponsDetailsActivity details = Robolectric.buildActivity(CouponsDetailsActivity.class, new Intent(app, CouponsDetailsActivity.class)
                .putExtra("CouponIdExtra", 1).putExtra("UserTokenExtra", DEVICE)).setup().get();
        waitForError(details);

        Backend.reset();
        // After reset only the like is refused, with 401: reload shows the coupon with 5 likes,
        // and the count stays at 5.
        Backend.answerBare("coupons/like", 401);
        details.findViewById(R.id.reload_button).performClick();
        assertLikeRefused(details, "5");
    }

    @Test
    public void detailsCopyShareAndOpenTheLink() {
        RecyclerView list = openList();
        ActivityController<CouponsDetailsActivity> controller = openDetails(list, 0);
        CouponsDetailsActivity details = controller.get();

        // Copy puts the code on the clipboard and records coupons/copy for coupon 1.
        details.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("BENVENUTA10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEvent("coupons/copy", 1);

        details.findViewById(R.id.share_button).performClick();
        // Share starts a chooser; its EXTRA_INTENT is the send intent, whose text joins
        // description, validity and code on three lines.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Sconto del 10% sul primo acquisto in negozio.\nValido dal 01/01/2024 al 31/12/2030\nCodice: BENVENUTA10",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEvent("coupons/share", 1);

        controller.pause().resume();
        details.findViewById(R.id.more_button).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // more_button starts a view intent on the coupon's link and records coupons/open.
        assertEquals(Uri.parse("https://www.shop.example/coupon/benvenuta"), link.getData());
        assertEvent("coupons/open", 1);

        mainController.pause().resume();
        // The coupon at row 2 has no link, so its details hide more_button.
        assertEquals("no link, no link button", View.GONE,
                openDetails(list, 2).get().findViewById(R.id.more_button).getVisibility());
    }
}
