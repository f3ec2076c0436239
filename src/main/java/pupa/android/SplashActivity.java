/*
 * Shows a splash layout, then decides where to go after a two-second delay on the main looper. On
 * API 33 and above it first asks for notification permission if that is not yet granted, and the
 * permission answer leads to openApp either way. openApp reads the stored user name. With no name,
 * the device is moved to the guest messaging topic and onboarding opens. Otherwise it is moved to
 * the registered topic, the stored auth token goes to the shared Retrofit client and home opens.
 * Both branches finish the splash.
 */
package pupa.android;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import pupa.android.network.RetrofitClientInstance;

public class SplashActivity extends AppCompatActivity {

    /**
     * Bound to the main looper so the delayed check runs on the UI thread and can be removed in
     * onDestroy.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mHandler.postDelayed(() -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                    // 101 is the request code matched in onRequestPermissionsResult, so the two
                    // values must change together.
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 101);

                } else {

                    openApp();

                }

            } else {

                // API < 33, no need to ask for permissions
                openApp();

            }
        }, 2000);

    }

    private void openApp() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preference), MODE_PRIVATE);
        String userName = sharedPreferences.getString("user_name", null);
        if (userName == null) {
            // Each branch leaves the other topic before joining its own, so the subscription
            // follows the login state on every launch.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("news_ios_registered");
            FirebaseMessaging.getInstance().subscribeToTopic("news_ios_guest");
            launchOnboard();
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("news_ios_guest");
            FirebaseMessaging.getInstance().subscribeToTopic("news_ios_registered");
            // The token is passed as read and may be null if none was stored.
            String token = sharedPreferences.getString("auth_token", null);
            RetrofitClientInstance.getInstance().setAuthToken(token);
            launchHome();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // openApp runs whatever grantResults holds, so the app opens even when the permission is
        // denied.
        if (requestCode == 101) {
            openApp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left within the delay opens nothing.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void launchOnboard() {
        startActivity(new Intent(this, OnboardActivity.class));
        finish();
    }

    private void launchHome() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
