/*
 * Builds MenuActivity on the shared preference file and checks which layout it shows, the profile
 * fields it copies into its text views, and the activities its buttons start. signedIn writes a
 * full profile before setup, while a plain build on the empty file gives the signed-out layout
 * with login and register.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pupa.android.fragments.MenuActivity;

/** The account menu: profile or login/register, log out, legal pages (its store button: MainActivityTest). */
public class MenuTest extends AppTest {

    private MenuActivity signedIn() {
        // commit writes all six keys synchronously before setup; log out must then remove every
        // one of them.
        prefs().edit().putString("user_name", "Giulia").putString("user_surname", "Verdi")
                .putString("user_email", "giulia.verdi@example.com").putString("user_phone", "+393331234567")
                .putString("birthday", "1990-05-14").putString("auth_token", "Bearer guest-1").commit();
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    private String nextActivity() {
        // Pops the oldest queued start, so consecutive calls return starts in click order.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void savedProfileIsShownAndLogOutClearsIt() {
        MenuActivity menu = signedIn();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ly_menu_online).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.ly_menu_offline).getVisibility());
        assertEquals("Giulia", text(menu, R.id.tv_user_name));
        assertEquals("Verdi", text(menu, R.id.tv_user_surname));
        assertEquals("giulia.verdi@example.com", text(menu, R.id.tv_user_email));
        assertEquals("+393331234567", text(menu, R.id.tv_user_phone));

        menu.findViewById(R.id.btn_log_out).performClick();
        // The key set is the failure message, so any key left behind after log out is named.
        assertTrue(prefs().getAll().keySet().toString(), prefs().getAll().isEmpty());
        // Log out then starts SplashActivity and finishes the menu.
        assertEquals(SplashActivity.class.getName(), nextActivity());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void signedOutOffersLoginAndRegister() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.ly_menu_online).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ly_menu_offline).getVisibility());
        menu.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity());
        menu.findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextActivity());
    }

    @Test
    public void legalPagesOpenInTheWebView() {
        MenuActivity menu = signedIn();
        menu.findViewById(R.id.btn_term_of_use).performClick();
        // Each legal button starts an intent with a title extra; the privacy one is also checked
        // to target WebViewActivity.
        assertEquals("CONDIZIONI DI UTILIZZO", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        menu.findViewById(R.id.btn_privacy_policy).performClick();
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("PRIVACY POLICY", privacy.getStringExtra("title"));

        // Building the page from that intent puts the title in the action bar and loads the
        // intent's url extra into the web view.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        assertEquals("PRIVACY POLICY", page.getSupportActionBar().getTitle());
        assertEquals(privacy.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
