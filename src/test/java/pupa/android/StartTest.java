package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import pupa.android.network.Tracking;
import pupa.backend.Backend;

/**
 * Start: after the splash time a new user goes to onboarding on the guest topic, a saved user to
 * the main screen on the registered topic.
 */
public class StartTest extends AppTest {

    private Intent launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the splash stays for two seconds", null, shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newUserGoesToOnboardingAsGuest() {
        Intent next = launchSplash();
        assertEquals(OnboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news_ios_guest"));
        assertTrue(!FirebaseMessaging.getInstance().getTopics().contains("news_ios_registered"));
    }

    @Test
    public void savedUserGoesToMainScreenAsRegistered() {
        prefs().edit().putString("user_name", "Giulia").putString("auth_token", "Bearer guest-1").commit();
        Intent next = launchSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news_ios_registered"));
        assertTrue(!FirebaseMessaging.getInstance().getTopics().contains("news_ios_guest"));
        // the saved token goes on the API client's requests from now on
        Tracking.sendPositionEvent(null);
        waitFor("position event", () -> "events/position".equals(lastEventPath()));
        assertEquals("Bearer guest-1", Backend.events().get(0).authorization);
    }
}
