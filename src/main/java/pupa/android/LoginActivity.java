package pupa.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import pupa.android.listeners.LoginResultListener;
import pupa.android.models.RegisterResponse;
import pupa.android.network.Tracking;

/**
 * Login screen. Email and password are checked before anything is sent; a successful login stores
 * the profile the same way registration does and opens the main screen as a fresh task.
 */
public class LoginActivity extends AppCompatActivity {

    private TextInputLayout mEmailLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputEditText mEmailEditText;
    private TextInputEditText mPasswordEditText;
    private View mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailLayout = findViewById(R.id.ti_email);
        mPasswordLayout = findViewById(R.id.ti_password);
        mEmailEditText = findViewById(R.id.ed_email);
        mPasswordEditText = findViewById(R.id.ed_password);
        mLoading = findViewById(R.id.frame_login_loading);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.btn_forgot_password).setOnClickListener(v -> resetPassword());
    }

    /**
     * Both fields are checked so each shows its own error; the request goes out only when both
     * pass. The credentials travel as an HTTP Basic header, e.g. "Basic " + base64("a@b.it:pw").
     */
    private void login() {
        String email = getEmail();
        // A null text counts as empty. Unlike the email, the password is not trimmed.
        String password = mPasswordEditText.getText() == null ? "" : mPasswordEditText.getText().toString();

        boolean validEmail = checkEmail(email);
        boolean validPassword = !TextUtils.isEmpty(password);
        mPasswordLayout.setError(validPassword ? null : getString(R.string.login_error_password_empty));
        if (!validEmail || !validPassword) {
            return;
        }

        // On success the spinner is never hidden, because the screen finishes.
        mLoading.setVisibility(View.VISIBLE);
        // getBytes() uses the platform default charset. NO_WRAP keeps the header on one line,
        // since other Base64 flags add a trailing newline.
        String credentials = Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP);
        Tracking.login("Basic " + credentials, new LoginResultListener() {
            @Override
            public void onSuccess(RegisterResponse userAuthResponse) {
                // The profile is stored before Main starts, so the new screen already sees a
                // signed-in user.
                saveProfile(userAuthResponse);
                launchHome();
            }

            @Override
            public void onFailure() {
                mLoading.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, getString(R.string.login_error_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server to mail a reset link to the typed address; a valid email is needed first.
     */
    private void resetPassword() {
        String email = getEmail();
        if (!checkEmail(email)) {
            return;
        }
        mLoading.setVisibility(View.VISIBLE);
        Tracking.passwordReset(email, new LoginResultListener() {
            @Override
            public void onSuccess(RegisterResponse userAuthResponse) {
                mLoading.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, getString(R.string.login_password_reset_sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure() {
                mLoading.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, getString(R.string.login_password_reset_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getEmail() {
        return mEmailEditText.getText() == null ? "" : mEmailEditText.getText().toString().trim();
    }

    /**
     * Shows the email error (empty or malformed) on its field and returns whether the email passed.
     */
    private boolean checkEmail(String email) {
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLayout.setError(getString(R.string.register_email_error));
            return false;
        }
        mEmailLayout.setError(null);
        return true;
    }

    /**
     * Same keys and values as RegisterActivity stores after a registration, so MenuActivity and
     * SplashActivity see a signed-in user.
     */
    private void saveProfile(RegisterResponse registerResponse) {
        // Each value is its own asynchronous apply(). Readers in this process see it at once,
        // before it reaches disk.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preference), Activity.MODE_PRIVATE);
        sharedPreferences.edit().putString("user_name", registerResponse.getFirst_name()).apply();
        sharedPreferences.edit().putString("user_surname", registerResponse.getLast_name()).apply();
        sharedPreferences.edit().putString("user_email", registerResponse.getEmail()).apply();
        sharedPreferences.edit().putString("user_phone", registerResponse.getPhone_mobile()).apply();
        // Without a birthday in the response, any birthday stored earlier is kept.
        if (registerResponse.getBirthday() != null) {
            sharedPreferences.edit().putString("birthday", registerResponse.getBirthday()).apply();
        }
    }

    /**
     * Moves push subscriptions from the guest topic to the registered one, as after a
     * registration, and opens Main as the only screen of a new task.
     */
    private void launchHome() {
        // Both topic calls run asynchronously and are not awaited before Main opens.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("news_ios_guest");
        FirebaseMessaging.getInstance().subscribeToTopic("news_ios_registered");
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes Login and every screen under it, so back from Main
        // leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
