/*
 * Entry screen offering login, registration or continuing as a guest. Login and register open
 * their own screens and keep this one in the back stack. Skipping shows a loading overlay and
 * makes sure a token is stored in the app's shared preferences, fetching a guest token when none
 * exists. It then opens MainActivity and finishes this screen.
 */
package pupa.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import pupa.android.listeners.GetTokenListener;
import pupa.android.network.Tracking;

/**
 * Registration and auth activity.
 */
public class OnboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        AppCompatButton btnLogin = findViewById(R.id.btn_login);
        AppCompatButton btnRegister = findViewById(R.id.btn_register);
        AppCompatButton btnSkipOnboarding = findViewById(R.id.btn_skip_onboarding);

        btnLogin.setOnClickListener((v) -> launchLogin());
        btnRegister.setOnClickListener((v) -> launchRegister());
        btnSkipOnboarding.setOnClickListener((v) -> skipOnboard());
    }

    /**
     * Method that handles registration button onClick event.
     */
    private void launchRegister() {
        startActivity(new Intent(OnboardActivity.this, RegisterActivity.class));
    }

    /**
     * Method that handles login button onClick event.
     */
    private void launchLogin() {
        startActivity(new Intent(OnboardActivity.this, LoginActivity.class));
    }

    /**
     * Method that handles skipOnboarding button onClick event.
     */
    private void skipOnboard() {
        // The overlay stays visible until this activity finishes, covering the time of the
        // guest-token request.
        findViewById(R.id.frame_skip_loading).setVisibility(View.VISIBLE);
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.shared_preference), Context.MODE_PRIVATE);
        // An existing "auth_token" means a token was saved earlier, so no request is made.
        String token = sharedPref.getString("auth_token", null);
        if (token == null) {
            // Both outcomes lead to MainActivity; on failure no token is stored, so the next skip
            // tries again.
            Tracking.guestAuthHeader(new GetTokenListener() {
                @Override
                public void onSuccess(String token) {
                    // apply writes to disk asynchronously, but the in-memory value is updated at
                    // once, so MainActivity can read it right away.
                    sharedPref.edit().putString("auth_token", token).apply();
                    Intent intent = new Intent(OnboardActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure() {
                    Intent intent = new Intent(OnboardActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            startActivity(new Intent(OnboardActivity.this, MainActivity.class));
            // finish removes onboarding from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }
}
