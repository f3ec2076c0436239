/*
 * The start command of the app here, where Robolectric is its host: it starts the backend
 * stand-in, launches the manifest's launcher activity as Android would, lets the splash time pass
 * and reports the screen that the launcher handed over to, opened in turn.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (surefire runs it only when asked, since the name does not end in Test.)
 */
package pupa.backend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        String launcherName = launcher.activityInfo.name;
        System.out.println("App " + app.getPackageName() + " against the backend stand-in at " + Backend.url());
        System.out.println("Launcher activity: " + launcherName);
        Activity first = Robolectric.buildActivity(activityClass(launcherName), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(launcherName + " handed over to no screen");
        }
        String nextName = next.getComponent().getClassName();
        Activity reached = Robolectric.buildActivity(activityClass(nextName), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Reached screen: " + nextName + (first.isFinishing() ? " (launcher finished)" : "")
                + ", showing " + reached.getWindow().getDecorView().isShown());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name);
    }
}
