/*
 * Each test enqueues a NotificationWorker with the given input through runReminder, waits until
 * WorkManager reports it SUCCEEDED, and reads the posted notifications from the shadow
 * NotificationManager. The first test follows the notification's content intent into a new
 * MainActivity and expects BeautyFragment there. The second leaves out the product id and expects
 * no notification.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import pupa.android.fragments.BeautyFragment;

/**
 * Review reminder: the work LiveProductDetailsFragment plans posts a notification on the review
 * channel that opens the saved products; without a product id it posts none.
 */
public class ReviewReminderTest extends AppTest {

    /** Runs the reminder through WorkManager with the fragment's input keys, as it plans it. */
    private ShadowNotificationManager runReminder(Data input) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NotificationWorker.class).setInputData(input).build();
        WorkManager workManager = WorkManager.getInstance(app);
        workManager.enqueue(work);
        // The test waits for SUCCEEDED in both cases, including the one without a product, where
        // the work must still succeed yet post nothing.
        waitFor("the reminder work", () -> {
            try {
                WorkInfo info = workManager.getWorkInfoById(work.getId()).get();
                return info != null && info.getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                // A failed lookup ends the test instead of being treated as work not yet finished.
                throw new AssertionError(e);
            }
        });
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void reminderOpensSavedProducts() {
        ShadowNotificationManager notifications = runReminder(new Data.Builder()
                .putString("ProductIdKey", "8001000000011").putString("ProductNameKey", "Rossetto Velluto").build());
        // Exactly one notification: the worker posts a single reminder.
        assertEquals(1, notifications.size());
        Notification reminder = notifications.getAllNotifications().get(0);
        String channel = app.getString(R.string.notification_review_channel);
        assertEquals(channel, reminder.getChannelId());
        // The channel must exist, not merely be named on the notification.
        assertNotNull("PupaApp creates the channel", app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        assertTrue(shadowOf(reminder).getContentText().toString().contains("Rossetto Velluto"));

        // The pending intent's saved intent is what a tap would start.
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opens).setup().get();
        // Idling lets MainActivity handle the intent and commit its fragment before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof BeautyFragment);
    }

    @Test
    public void noReminderWithoutProduct() {
        // Only the name is given, with no ProductIdKey.
        assertEquals(0, runReminder(new Data.Builder().putString("ProductNameKey", "Rossetto").build()).size());
    }
}
