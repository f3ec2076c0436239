/*
 * Final registration screen. Both its close button and its home button move the device's push
 * subscription from the guest topic to the registered topic, then open MainActivity.
 * finishAffinity closes every activity in the task below it, so Back cannot return to the
 * registration flow.
 */
package pupa.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;

public class RegisterSuccessfulActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_successful);

        AppCompatImageButton closeButton = findViewById(R.id.btn_close);

        MaterialButton goHomeButton = findViewById(R.id.btn_go_home);

        goHomeButton.setOnClickListener(view -> {
            launchHome();
        });

        closeButton.setOnClickListener(view -> {
            launchHome();
        });
    }

    private void launchHome(){
        FirebaseMessaging.getInstance().unsubscribeFromTopic("news_ios_guest");
        FirebaseMessaging.getInstance().subscribeToTopic("news_ios_registered");
        startActivity(new Intent(this,MainActivity.class));
        finishAffinity();
    }
}
