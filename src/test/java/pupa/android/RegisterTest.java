/*
 * Each test fills the whole RegisterActivity form through fill, which picks the country on the
 * CountryCodePicker, ticks the privacy box, presses register and idles the main looper for one
 * second. The results are read from the saved preferences, the latest dialog's tv_message, the
 * loading frame's visibility and the next started activity. The tests cover an accepted form, a
 * form refused on the device, and a form refused by the server.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registration with a fresh guest token and the chosen country's phone prefix; a refused form
 * sends nothing; a server fault is shown, unless the form was left.
 */
public class RegisterTest extends AppTest {

    /**
     * Defaults to Italy, so the phone prefix is checked only where another country is passed.
     */
    private RegisterActivity fill(String email, String password) {
        return fill(email, password, "IT");
    }

    private RegisterActivity fill(String email, String password, String country) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The country sets the prefix that is joined with the number; FR gives +33.
        register.<CountryCodePicker>findViewById(R.id.ccp).setCountryForNameCode(country);
        ((TextView) register.findViewById(R.id.ed_phone_number)).setText("612345678");
        ((TextView) register.findViewById(R.id.ed_name)).setText("Anna");
        ((TextView) register.findViewById(R.id.ed_surname)).setText("Bianchi");
        ((TextView) register.findViewById(R.id.ed_date_of_birth)).setText("05/03/2001");
        ((TextView) register.findViewById(R.id.ed_email)).setText(email);
        ((TextView) register.findViewById(R.id.ed_password)).setText(password);
        ((TextView) register.findViewById(R.id.ed_password_confirm)).setText(password);
        register.findViewById(R.id.cb_privacy_policy).performClick();
        register.findViewById(R.id.btn_register).performClick();
        // One second of main-looper time lets delayed work after the click run before the tests
        // look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return register;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void goodFormRegistersAndSavesTheProfile() {
        fill("anna.bianchi@example.com", "Segreta12", "FR");
        assertEquals(RegisterSuccessfulActivity.class.getName(), startedActivity().getComponent().getClassName());
        // Spaces are stripped because the stored number may be formatted; +33 joined with
        // 612345678 gives the expected value.
        assertEquals("+33612345678", prefs().getString("user_phone", "").replace(" ", ""));
        assertEquals("Anna", prefs().getString("user_name", null));
        assertEquals("Bianchi", prefs().getString("user_surname", null));
        assertEquals("anna.bianchi@example.com", prefs().getString("user_email", null));
        // The date typed as 05/03/2001 is stored as 2001-03-05, which reads the input as
        // day/month/year.
        assertEquals("2001-03-05", prefs().getString("birthday", null));
        // A guest token is obtained during registration, so one is stored as well.
        assertTrue(prefs().getString("auth_token", "").startsWith("Bearer guest-"));
    }

    @Test
    public void refusedFormShowsTheErrorDialogAndSendsNothing() {
        // Both fields are refused: the email stops after @, and the password is the lower-case
        // form of the one accepted elsewhere.
        RegisterActivity register = fill("anna.bianchi@", "segreta12");
        assertEquals(app.getString(R.string.register_mandatory_fields_error), dialogMessage());
        assertEquals(View.VISIBLE, register.findViewById(R.id.tv_email_error).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.tv_password_error).getVisibility());
        assertTrue(register.findViewById(R.id.frame_register_loading).getVisibility() != View.VISIBLE);
        // No token means the guest request was never sent.
        assertNull(prefs().getString("auth_token", null));
    }

    @Test
    public void takenLoginShowsTheServerMessage() {
        RegisterActivity register = fill("giulia.verdi@example.com", "Segreta12");
        // The dialog shows the server's own message instead of a fixed string.
        waitFor("error dialog", () -> "Il nome utente è già in uso.".equals(dialogMessage()));
        // After the fault the frame is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, register.findViewById(R.id.frame_register_loading).getVisibility());
        // No next activity means the registration did not go on.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void faultAfterTheFormWasLeftShowsNoDialog() {
        RegisterActivity register = fill("giulia.verdi@example.com", "Segreta12");
        // Leaves the form before the fault arrives; the loading frame turning INVISIBLE then marks
        // that the fault was handled, with no dialog.
        register.findViewById(R.id.btn_back).performClick();
        waitFor("the fault", () -> register.findViewById(R.id.frame_register_loading).getVisibility() == View.INVISIBLE);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
