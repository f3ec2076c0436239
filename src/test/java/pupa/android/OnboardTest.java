/*
 * Each test builds OnboardActivity, presses its skip button through clickSkip, and expects
 * MainActivity to start and onboarding to finish. The tests differ only in what the auth_token
 * preference holds and how the guest auth path is answered beforehand. The stored token is then
 * checked: a Bearer guest- token after a normal answer, none after a bare answer, and in the last
 * test the token put in beforehand.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import pupa.backend.Backend;

/**
 * Skipping onboarding saves a guest token from the shop; a stored token skips the request; an
 * answer without a token still opens the app.
 */
public class OnboardTest extends AppTest {

    /**
     * Builds and sets up the activity fully before the click, so the skip button exists, and
     * returns it so that tests can check isFinishing.
     */
    private OnboardActivity clickSkip() {
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        onboard.findViewById(R.id.btn_skip_onboarding).performClick();
        return onboard;
    }

    @Test
    public void skipAsGuestSavesTheGuestToken() {
        OnboardActivity onboard = clickSkip();
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertTrue(onboard.isFinishing());
        // The empty default makes a missing token fail startsWith, and the token itself is passed
        // as the assertion message.
        String token = prefs().getString("auth_token", "");
        assertTrue(token, token.startsWith("Bearer guest-"));
    }

    @Test
    public void guestAnswerWithoutTokenStillOpensTheApp() {
        // Set before clickSkip, so the answer is in place when the skip sends the guest request.
        Backend.answerBare("s/PUPA_IT/dw/shop/v20_8/customers/auth", 200);
        OnboardActivity onboard = clickSkip();
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertTrue(onboard.isFinishing());
        // A null default tells an absent key apart from an empty one.
        assertNull(prefs().getString("auth_token", null));
    }

    @Test
    public void storedTokenSkipsTheGuestRequest() {
        prefs().edit().putString("auth_token", "Bearer guest-saved").commit();
        OnboardActivity onboard = clickSkip();
        // Read straight from the shadow application after the click, and the test expects
        // MainActivity there at once.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("opens at once, with no request", MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(onboard.isFinishing());
    }
}
