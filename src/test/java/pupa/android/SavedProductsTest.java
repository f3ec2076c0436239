/*
 * Before each test, openBeauty stores three products and a ten-day reminder for P1, saves a
 * profile, and opens MainActivity on the Beauty tab, whose list then shows the two products that
 * are not hidden. The list tests act on the rows. The review tests go through rate, which opens
 * ReviewActivity from the unrated row, checks that zero stars are refused, and stops on the
 * personal details step, whose views field reads from the shared review activity.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pupa.android.database.entity.Product;
import pupa.backend.Backend;

/**
 * Saved products (list, hide, open the review given) and writing a review (rating required, send,
 * server refusal, leaving while it is sent).
 */
public class SavedProductsTest extends AppTest {

    /**
     * Set in openBeauty; P1 sits at row 0 and P2 at row 1.
     */
    private RecyclerView list;
    /**
     * Kept so that a test can drive the review activity through its lifecycle.
     */
    private ActivityController<ReviewActivity> reviewController;
    private ReviewActivity review;

    /** Saves an unrated product with a reminder, a rated one, a hidden one; a saved profile. */
    @Before
    public void openBeauty() throws Exception {
        // A last argument of true marks a product hidden, as for P3, so only P1 and P2 are listed.
        Product rated = new Product("P2", null, "Mascara", "", "https://shop.example/p2", false);
        rated.setRating(4);
        rated.setReview("Ottimo");
        repository().insert(new Product("P1", null, "Rossetto", "Rosso", "https://shop.example/p1", false));
        repository().insert(rated);
        repository().insert(new Product("P3", null, "Crema", "", "https://shop.example/p3", true));
        // Tagged P1 and delayed ten days so that it stays enqueued; get waits up to five seconds
        // for the enqueue to complete.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .addTag("P1").setInitialDelay(10, TimeUnit.DAYS).build()).getResult().get(5, TimeUnit.SECONDS);
        prefs().edit().putString("user_name", "Giulia").putString("user_surname", "Verdi")
                .putString("birthday", LocalDate.now().minusYears(30).minusMonths(6).toString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_beauty);
        // Checks for the list first, because it may not exist until the tab's fragment is shown.
        waitFor("saved products", () -> main.findViewById(R.id.list) != null
                && main.<RecyclerView>findViewById(R.id.list).getChildCount() == 2);
        list = main.findViewById(R.id.list);
    }

    /** Opens the review of the unrated product, rated with stars, up to the personal details. */
    private void rate(int stars) {
        // Row 0 is P1, the unrated product.
        row(list, 0).performClick();
        reviewController = Robolectric.buildActivity(ReviewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        review = reviewController.get();
        // Pressing next with no stars must raise the toast first.
        review.findViewById(R.id.next_button).performClick();
        assertEquals("Dai almeno una stella al prodotto", ShadowToast.getTextOfLatestToast());
        review.<RatingBar>findViewById(R.id.rating).setRating(stars);
        review.<TextView>findViewById(R.id.content).setText("Colore intenso");
        review.findViewById(R.id.next_button).performClick();
        // send_button exists only on the personal details step.
        waitFor("personal details", () -> field(R.id.send_button) != null);
    }

    private TextView field(int id) {
        return review.findViewById(id);
    }

    /**
     * Waits for a dialog that holds viewId, so an earlier dialog without that view is not taken.
     */
    private static Dialog dialogWith(int viewId) {
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsVisibleProductsAndDeleteHidesOne() throws Exception {
        // P1's colour Rosso is shown with its label.
        assertEquals("Colore: Rosso", text(row(list, 0).findViewById(R.id.color)));

        row(list, 0).findViewById(R.id.delete).performClick();
        waitFor("one product left", () -> list.getAdapter().getItemCount() == 1);
        // The product stays in the repository, marked hidden.
        assertTrue("hidden, not deleted", stored("P1").isHidden());
        // Hiding cancels the reminder tagged P1.
        assertEquals(WorkInfo.State.CANCELLED, reminders("P1").get(0).getState());

        // Once P1 is gone, P2 is row 0, and hiding it empties the section.
        row(list, 0).findViewById(R.id.delete).performClick();
        waitFor("empty section", () -> list.getRootView().findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ratedProductShowsItsReview() {
        row(list, 1).performClick();
        ShowReviewActivity show = Robolectric.buildActivity(ShowReviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(4f, show.<RatingBar>findViewById(R.id.rating).getRating(), 0f);
        assertEquals("Ottimo", text(show.findViewById(R.id.review)));
    }

    @Test
    public void unratedProductGetsAReviewSentAndKept() throws Exception {
        prefs().edit().putString("user_email", "giulia.verdi@example.com").commit();
        rate(4);
        // The age is filled in from the saved birthday.
        assertEquals("30", field(R.id.age).getText().toString());
        field(R.id.city).setText("Milano");
        field(R.id.privacy_box).performClick();
        // The button is enabled once city and privacy are set, with the email already in prefs.
        assertTrue(field(R.id.send_button).isEnabled());

        field(R.id.send_button).performClick();
        // close_button marks the success dialog, and resend_button marks the error dialog.
        dialogWith(R.id.close_button);
        assertEquals("review", lastEventPath());
        Map<?, ?> sentReview = (Map<?, ?>) Backend.events().get(0).body.get("review");
        // Stars are sent as text.
        assertEquals("4", sentReview.get("stars"));
        // The product name is joined with its colour in brackets.
        assertEquals("Rossetto (Rosso)", sentReview.get("product_name"));
        waitFor("rating kept", () -> stored("P1").getRating() == 4);
        assertEquals("Colore intenso", stored("P1").getReview());
        // Sending the review cancels the reminder.
        assertEquals(WorkInfo.State.CANCELLED, reminders("P1").get(0).getState());
    }

    @Test
    public void refusedReviewShowsErrorAndCanBeResent() {
        rate(3);
        field(R.id.city).setText("Roma");
        field(R.id.privacy_box).performClick();
        // A click in code runs the greyed button's handler: the review goes without an email and
        // the server refuses it.
        field(R.id.send_button).performClick();
        Dialog error = dialogWith(R.id.resend_button);
        // A refusal records no event and does not keep the rating.
        assertNull(lastEventPath());
        assertEquals(0, stored("P1").getRating());

        // The email is filled in before resending, so the second try is accepted.
        field(R.id.email).setText("giulia.verdi@example.com");
        error.findViewById(R.id.resend_button).performClick();
        dialogWith(R.id.close_button);
        assertEquals("review", lastEventPath());
    }

    @Test
    public void leavingWhileTheReviewIsSentIsQuiet() {
        rate(3);
        field(R.id.city).setText("Roma");
        field(R.id.privacy_box).performClick();
        field(R.id.send_button).performClick();
        // The activity is torn down while the send is under way; the test passes if nothing fails
        // afterwards.
        reviewController.pause().stop().destroy();
        settle();
    }
}
