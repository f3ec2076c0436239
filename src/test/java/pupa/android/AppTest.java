package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pupa.android.database.DataRepository;
import pupa.android.database.entity.Product;
import pupa.backend.Backend;

/**
 * Base of the app's tests: each test starts from the backend stand-in's seed state, with no saved
 * profile, and can wait for the app's network answers, which come back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startBackend() {
        // start comes first and reset after it, so each test begins from the seed state whatever
        // an earlier test changed.
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        // The notification permission is held from the start, so no test meets a request for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // lifecycle's view model factory and WorkManager are static: they would keep the first test's
        // app, its database and its work
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /** The app's preference file, as SplashActivity, RegisterActivity and MenuActivity use it. */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.shared_preference), Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline. The looper is idled on every pass because the app's network answers
        // are posted to the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idle before reading the condition, so answers already posted are delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last pass still
            // passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the screen's no-connection panel, with its spinner stopped. */
    protected static void waitForError(Activity screen) {
        waitFor("the error", () -> screen.findViewById(R.id.no_connection) != null
                && screen.findViewById(R.id.no_connection).getVisibility() == View.VISIBLE);
        // Checked only once the panel shows: by then the spinner must be gone.
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
    }

    /**
     * Waits for a details screen (news or coupon) to show its item, then taps its like, which the
     * server refuses: the count stays and no like goes back to the list.
     */
    protected static void assertLikeRefused(Activity details, String count) {
        waitFor("the item", () -> details.findViewById(R.id.buttons_bar).getVisibility() == View.VISIBLE);
        View like = details.findViewById(R.id.like_button);
        like.performClick();
        // The refusal arrives asynchronously, so the test waits for its toast text.
        waitFor("the refusal", () -> details.getString(R.string.no_connection_error_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(count, text(like));
        // RESULT_CANCELED is an activity's default result, so this shows the screen never set one
        // for the refused like.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
    }

    /** Runs the main looper for half a second, for answers that nothing on screen waits for. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition is time itself, so the looper keeps running for the whole 500 ms. This is
        // well inside waitFor's 5 s, so its timeout cannot fire.
        waitFor("half a second", () -> System.currentTimeMillis() >= end);
    }

    /** The path of the last tracking call the backend received, or null. */
    protected static String lastEventPath() {
        List<Backend.Event> events = Backend.events();
        // null on no events, so a wait on a path keeps waiting instead of failing.
        return events.isEmpty() ? null : events.get(events.size() - 1).path;
    }

    /** Waits for the app to start an activity and gives its intent. */
    protected Intent startedActivity() {
        // peek does not consume, so the wait leaves the intent for the get below, which takes it
        // off the queue.
        waitFor("a started activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lays the view out as a width x height pixel screen would, so that its lists bind their rows. */
    protected static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The row shown at position of a laid-out list. */
    protected static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not bound, and so a
        // NullPointerException here. Lay the view out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static DataRepository repository() {
        return ((PupaApp) RuntimeEnvironment.getApplication()).getRepository();
    }

    /** The saved product with this id, once the database has it. */
    protected static Product stored(String id) {
        // A one-element array lets the observer lambda hand back its value.
        Product[] box = new Product[1];
        // The observer can first see null before the database has the row; the wait below holds
        // out for a non-null product.
        repository().getProduct(id).observeForever(product -> box[0] = product);
        waitFor("product " + id, () -> box[0] != null);
        return box[0];
    }

    /** The review reminders planned for the product with this id. */
    protected static List<WorkInfo> reminders(String id) throws Exception {
        // Bounded at 5 s, so a stuck query fails the test instead of hanging it.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(id).get(5, TimeUnit.SECONDS);
    }
}
