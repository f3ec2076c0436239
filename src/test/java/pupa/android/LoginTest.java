/*
 * Builds LoginActivity, types into its fields and taps its buttons, then checks the outcome
 * through the started activity, the latest toast, the saved preference file and the messaging
 * topics. Each test starts with no saved profile, so any profile the file holds afterwards came
 * from the login's answer.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in with the shop's credentials, and password reset. */
public class LoginTest extends AppTest {

    /**
     * Builds a fresh login screen per call; an empty string is allowed, as the reset test passes
     * no password.
     */
    private LoginActivity type(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.ed_email)).setText(email);
        ((TextView) login.findViewById(R.id.ed_password)).setText(password);
        return login;
    }

    @Test
    public void loginSavesTheProfileAndOpensMainAsNewTask() {
        // Subscribes to the guest topic first, so the test can see the login replace it with the
        // registered topic.
        FirebaseMessaging.getInstance().subscribeToTopic("news_ios_guest");
        LoginActivity login = type("giulia.verdi@example.com", "Prova1234");
        login.findViewById(R.id.btn_login).performClick();
        Intent next = startedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Exactly NEW_TASK and CLEAR_TASK, so the main screen replaces the back stack, and the
        // login itself finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(login.isFinishing());
        // The profile is saved under the same keys that MenuTest writes and reads.
        assertEquals("Giulia", prefs().getString("user_name", null));
        assertEquals("Verdi", prefs().getString("user_surname", null));
        assertEquals("giulia.verdi@example.com", prefs().getString("user_email", null));
        assertEquals("1990-05-14", prefs().getString("birthday", null));
        assertTrue(!FirebaseMessaging.getInstance().getTopics().contains("news_ios_guest"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news_ios_registered"));
    }

    @Test
    public void wrongPasswordFailsAndInvalidEmailSendsNothing() {
        // The password has one extra digit, so login fails: a failure toast, the spinner hidden
        // and no activity started.
        LoginActivity login = type("giulia.verdi@example.com", "Prova12345");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("failure", () -> app.getString(R.string.login_error_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, login.findViewById(R.id.frame_login_loading).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((TextView) login.findViewById(R.id.ed_email)).setText("giulia.verdi@");
        // Checked right after the click with no waiting: the email field shows its error and the
        // spinner stays hidden.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.register_email_error), String.valueOf(((TextInputLayout) login.findViewById(R.id.ti_email)).getError()));
        assertEquals(View.GONE, login.findViewById(R.id.frame_login_loading).getVisibility());
    }

    @Test
    public void passwordResetAcceptedForKnownLoginOnly() {
        LoginActivity login = type("giulia.verdi@example.com", "");
        // Reset needs only the email: a known login gets the sent toast, an unknown one the failed
        // toast.
        login.findViewById(R.id.btn_forgot_password).performClick();
        waitFor("reset sent", () -> app.getString(R.string.login_password_reset_sent).equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) login.findViewById(R.id.ed_email)).setText("nessuno@example.com");
        login.findViewById(R.id.btn_forgot_password).performClick();
        waitFor("reset refused", () -> app.getString(R.string.login_password_reset_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
