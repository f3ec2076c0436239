/*
 * Shows the account menu and picks a signed-in or signed-out layout from the user fields kept in
 * the app's private shared preferences. Legal documents open in WebViewActivity with a url and a
 * title extra. Web links and profile editing go to an external viewer. The store button hands a
 * result code back to the caller. Logging out deletes the stored user keys and restarts from
 * SplashActivity, and account deletion goes through a confirmation dialog and a prefilled email.
 */
package pupa.android.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import pupa.android.LoginActivity;
import pupa.android.MainActivity;
import pupa.android.R;
import pupa.android.RegisterActivity;
import pupa.android.SplashActivity;
import pupa.android.WebViewActivity;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // The user fields are read once, at creation, and the click handlers below capture them,
        // so a preference change made while this screen is open is not shown until the activity is
        // recreated.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preference), MODE_PRIVATE);
        String userName = preferences.getString("user_name", null);
        String userSurname = preferences.getString("user_surname", null);
        String userEmail = preferences.getString("user_email", null);
        String userPhone = preferences.getString("user_phone", null);

        findViewById(R.id.btn_back).setOnClickListener(view -> finish());
        findViewById(R.id.btn_privacy_policy).setOnClickListener(view -> openPrivacyPolicy());
        findViewById(R.id.btn_term_of_use).setOnClickListener(view -> openTermsOfUse());
        findViewById(R.id.btn_pupa_milano).setOnClickListener(view -> openPupaUrl());
        findViewById(R.id.btn_open_store).setOnClickListener(view -> openStore());

        // Signed in means both name and surname are stored. Email and phone may still be null,
        // which the text views show as empty text.
        if (userName != null && userSurname != null) {
            findViewById(R.id.ly_menu_online).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_edit_profile).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_menu_offline).setVisibility(View.GONE);

            // Profile editing happens on the website: the address is handed to whichever app
            // handles ACTION_VIEW for it.
            findViewById(R.id.btn_edit_profile).setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.brand.example/login?original=%2Fprofile"));
                startActivity(intent);
            });

            ((AppCompatTextView)findViewById(R.id.tv_user_name)).setText(userName);
            ((AppCompatTextView)findViewById(R.id.tv_user_surname)).setText(userSurname);
            ((AppCompatTextView)findViewById(R.id.tv_user_email)).setText(userEmail);
            ((AppCompatTextView)findViewById(R.id.tv_user_phone)).setText(userPhone);


            // Each key is removed with its own editor and apply, so the removals are queued one at
            // a time. The birthday and the token are cleared as well, although this screen never
            // reads them.
            findViewById(R.id.btn_log_out).setOnClickListener(view -> {
                preferences.edit().remove("user_name").apply();
                preferences.edit().remove("user_surname").apply();
                preferences.edit().remove("birthday").apply();
                preferences.edit().remove("user_email").apply();
                preferences.edit().remove("user_phone").apply();
                preferences.edit().remove("auth_token").apply();
                launchSplash();
            });
        } else {
            findViewById(R.id.ly_menu_online).setVisibility(View.GONE);
            findViewById(R.id.btn_edit_profile).setVisibility(View.GONE);
            findViewById(R.id.ly_menu_offline).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_login).setOnClickListener(view -> launchLogin());
            findViewById(R.id.btn_register).setOnClickListener(view -> launchRegister());
        }

        // The delete button is wired in both states, outside the branch above, so the dialog opens
        // whether or not a user is signed in.
        findViewById(R.id.btn_delete_account).setOnClickListener(view -> new MaterialAlertDialogBuilder(this)
                .setTitle("ELIMINA ACCOUNT")
                .setMessage("Per richiedere la cancellazione del tuo account verrai indirizzato alla tua email. Invia la mail precompilata senza modificarla per procedere.")
                .setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Elimina Account", (dialog, which) -> {
                    dialog.dismiss();
                    // The ACTION_SENDTO selector with a bare mailto: URI limits the chooser to
                    // email apps, while the ACTION_SEND intent carries the recipient, subject and
                    // body extras that the selector alone would not hold.
                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"privacy@brand.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Richiesta rimozione account");
                    intent.putExtra(Intent.EXTRA_TEXT, "Richiedo l'eliminazione dell'account Brand collegato all'indirizzo email: " + userEmail +
                            "\n\n\nThanks" );
                    intent.setSelector(selectorIntent);
                    startActivity(Intent.createChooser(intent, "Richiesta rimozione account"));
                })
                .show());
    }

    /**
     * Result code MENU_RESULT_STORE with an empty intent tells the calling activity to show the
     * store screen; the caller must check for this value.
     */
    private void openStore() {
        setResult(MainActivity.MENU_RESULT_STORE, new Intent());
        // finish delivers the result set above to the activity that started this one for a result.
        finish();
    }

    private void launchSplash() {
        startActivity(new Intent(this, SplashActivity.class));
        // finishAffinity closes this activity and those below it in the task, so Back cannot lead
        // from the splash screen to screens opened while signed in.
        finishAffinity();
    }

    private void launchLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void launchRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    private void openPupaUrl() {
        String url = "https://www.brand.example/";
        url = Uri.encode(url, "UTF-8");
        // setAction on the next line replaces the CATEGORY_BROWSABLE string passed here as the
        // action, so the intent is launched as ACTION_VIEW on the parsed URI.
        Intent intent = new Intent(Intent.CATEGORY_BROWSABLE, Uri.parse(Uri.decode(url)));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    private void openTermsOfUse() {
        // WebViewActivity gets the document address under the url extra and its heading under the
        // title extra, and openPrivacyPolicy below follows the same pattern.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://docs.google.com/document/d/e/2PACX-1vRplLlPJazPukBKymnxHk-7tEtB2dKuwc94Cta5mqsFr9wxRLYtNO5XQKdYq0UNmapmR028oh0cVVsQ/pub");
        intent.putExtra("title", "CONDIZIONI DI UTILIZZO");
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://docs.google.com/document/d/e/2PACX-1vRZZ8yld-lMjAPPqlBJ0kKeyH6IxJJyeHU4bfrqetFZKv9rGyTqt7LOzx9NWbMV2GRjp9mvgIbrgaaC/pub");
        intent.putExtra("title", "PRIVACY POLICY");
        startActivity(intent);
    }
}
