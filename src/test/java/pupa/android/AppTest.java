package pupa.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.impl.WorkManagerImpl;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pupa.backend.Backend;

/**
 * Base of the job tests: each test starts from the backend stand-in's seed state, with no saved
 * profile, and can wait for the app's network answers, which come back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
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
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The path of the last tracking call the backend received, or null. */
    protected static String lastEventPath() {
        java.util.List<Backend.Event> events = Backend.events();
        return events.isEmpty() ? null : events.get(events.size() - 1).path;
    }
}
