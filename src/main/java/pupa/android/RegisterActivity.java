/*
 * Collects a registration form, checks it when the register button is tapped, and submits it in
 * two network steps. Each input's text watcher clears its own error marks, and the submit handler
 * sets them again while building one invalid flag. Any invalid field shows a short dialog instead
 * of sending. A valid form hides the keyboard and shows a loading overlay. After one second it
 * asks Tracking for a guest token, stores it, then sends the registration with that token. A
 * successful reply saves the profile to shared preferences and opens the success screen; failures
 * hide the overlay and report the error.
 */
package pupa.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pupa.android.listeners.GetTokenListener;
import pupa.android.listeners.RegisterResultListener;
import pupa.android.models.RegisterCustomerRequest;
import pupa.android.models.RegisterRequest;
import pupa.android.models.RegisterResponse;
import pupa.android.network.Tracking;

public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        findViewById(R.id.btn_privacy_policy).setOnClickListener(v ->openPrivacyPolicy());
        findViewById(R.id.btn_term_of_use).setOnClickListener(v->openTermsOfUse());

        TextInputEditText nameEditText = findViewById(R.id.ed_name);

        // Typing clears both error marks for the name. setError with an empty string turns off the
        // layout's error state, and the separate message view is hidden. The submit handler may
        // set both again on the next tap.
        nameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                ((TextInputLayout) findViewById(R.id.ti_name)).setError("");
                findViewById(R.id.tv_name_error).setVisibility(View.GONE);
            }
        });

        TextInputEditText surnameEditText = findViewById(R.id.ed_surname);

        surnameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                ((TextInputLayout) findViewById(R.id.ti_surname)).setError("");
                findViewById(R.id.tv_surname_error).setVisibility(View.GONE);
            }
        });

        // The date field is filled only by the picker below, as dd/MM/yyyy text that the submit
        // handler later splits.
        TextInputEditText dateOfBirthEditText = findViewById(R.id.ed_date_of_birth);

        findViewById(R.id.btn_date_picker).setOnClickListener(v -> {
            final Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            // This changes the default locale for the whole process, not just this dialog, and the
            // date format below reads that default through Locale.getDefault().
            Locale.setDefault(Locale.ITALIAN);
            // The picker opens on today's date. Each selection is checked for age before it is
            // written to the field.
            DatePickerDialog picker = new DatePickerDialog(this,R.style.MySpinnerDatePickerStyle, (view, selectedYear, monthOfYear, dayOfMonth) -> {
                Calendar dateOfBirth = Calendar.getInstance();
                dateOfBirth.set(Calendar.YEAR,selectedYear);
                dateOfBirth.set(Calendar.MONTH,monthOfYear);
                dateOfBirth.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                // Example: today 10 June 2024 and a chosen date of 20 June 2008. The year
                // difference is 16, but day of year 162 is less than 172, so the age becomes 15
                // and the else branch runs.
                if(isUserOlderThan16(dateOfBirth)){
                    findViewById(R.id.tv_birthday_error).setVisibility(View.GONE);
                    ((TextInputLayout) findViewById(R.id.ti_date_of_birth)).setError("");
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    dateOfBirthEditText.setText(format.format(dateOfBirth.getTime()));
                }
                else
                {

                    // An underage choice leaves the field's earlier text as it was. This visible
                    // message is the flag that the submit handler reads to block registration.
                    // setError with a single space enters the error state without printing text
                    // under the field.
                    findViewById(R.id.tv_birthday_error).setVisibility(View.VISIBLE);
                    ((TextInputLayout) findViewById(R.id.ti_date_of_birth)).setError(" ");
                }
            }, year, month, day);
            // Relabels the negative button. The dialog itself is passed as the listener, so it
            // handles the tap as its own cancel.
            picker.setButton(DatePickerDialog.BUTTON_NEGATIVE,"Annulla",picker);
            picker.show();
        });

        CountryCodePicker ccp = findViewById(R.id.ccp);
        EditText  phoneNumberEditText = findViewById(R.id.ed_phone_number);
        // Links the number field to the country picker, whose selected prefix is sent with the
        // number.
        ccp.registerCarrierNumberEditText(phoneNumberEditText);

        // The phone field has no TextInputLayout. Typing hides its message and restores the
        // bordered background on the frame that wraps the picker and the number.
        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                findViewById(R.id.tv_phone_error).setVisibility(View.GONE);
                findViewById(R.id.frame_phone_root).setBackgroundResource(R.drawable.ic_shape_border_with_corner_radius);
            }
        });

        TextInputEditText emailEditText = findViewById(R.id.ed_email);

        emailEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                    ((TextInputLayout) findViewById(R.id.ti_email)).setError("");
                    findViewById(R.id.tv_email_error).setVisibility(View.GONE);

            }
        });

        TextInputEditText passwordEditText = findViewById(R.id.ed_password);

        passwordEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                ((TextInputLayout) findViewById(R.id.ti_password)).setError("");
                findViewById(R.id.tv_password_error).setVisibility(View.GONE);

            }
        });

        TextInputEditText passwordConfirmEditText = findViewById(R.id.ed_password_confirm);

        passwordConfirmEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                ((TextInputLayout) findViewById(R.id.ti_password_confirm)).setError("");
                findViewById(R.id.tv_password_confirm_error).setVisibility(View.GONE);
            }
        });

        AppCompatCheckBox privacyPolicyCheckBox = findViewById(R.id.cb_privacy_policy);

        // The submit handler colours the privacy checkbox and the terms link when the box is
        // unticked; any toggle puts back black and grey.
        privacyPolicyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ((AppCompatTextView)findViewById(R.id.btn_term_of_use)).setTextColor(Color.BLACK);
            ((AppCompatCheckBox)findViewById(R.id.cb_privacy_policy)).setTextColor(Color.parseColor("#666666"));
        });

        // Both policy checkboxes only have their text colour reset on toggle. The submit handler
        // does not read them.
        AppCompatCheckBox policy1 = findViewById(R.id.cb_policy_1);

        policy1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ((AppCompatCheckBox)findViewById(R.id.cb_policy_1)).setTextColor(Color.parseColor("#666666"));
        });

        AppCompatCheckBox policy2 = findViewById(R.id.cb_policy_2);

        policy2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ((AppCompatCheckBox)findViewById(R.id.cb_policy_2)).setTextColor(Color.parseColor("#666666"));
        });

        AppCompatButton registerButton  = findViewById(R.id.btn_register);

        // The token and the returned profile are written to this private preferences file, whose
        // name comes from a string resource.
        SharedPreferences sharedPreferences= this.getSharedPreferences(getString(R.string.shared_preference), Activity.MODE_PRIVATE);

        registerButton.setOnClickListener(view -> {
            AppCompatRadioButton maleRadioButton = findViewById(R.id.rb_gender_he);
            AppCompatRadioButton femaleRadioButton = findViewById(R.id.rb_gender_she);
            AppCompatRadioButton noChooseRadioButton= findViewById(R.id.rb_gender_no_choose);

            // Gender codes sent to the server: 1 for the male button, 2 for the female button, and
            // 0 when "no choice" is checked or nothing is checked.
            int gender=0;
            if(maleRadioButton.isChecked()){
                gender=1;
            }
            else
            if(femaleRadioButton.isChecked())
            {
                gender=2;
            }
            else
            if(noChooseRadioButton.isChecked()){
                gender=0;
            }

            // No check returns early, so one tap marks every invalid field at once before the
            // dialog is shown.
            boolean hasInvalidFields=false;

            if(nameEditText.getText()==null || nameEditText.getText().length()<1){
                findViewById(R.id.tv_name_error).setVisibility(View.VISIBLE);
                ((TextInputLayout) findViewById(R.id.ti_name)).setError(" ");
                hasInvalidFields=true;
            }

            if(surnameEditText.getText()==null || surnameEditText.getText().length()<1){
                findViewById(R.id.tv_surname_error).setVisibility(View.VISIBLE);
                ((TextInputLayout) findViewById(R.id.ti_surname)).setError(" ");
                hasInvalidFields=true;
            }

            // An underage date is never written to the field. The picker's visible error message
            // is the only record of it, so it is read back here.
            if(findViewById(R.id.tv_birthday_error).getVisibility()== View.VISIBLE){
                hasInvalidFields=true;
            }

            // An empty or never-picked date sends null and does not block registration.
            String birthday =null;

            if(dateOfBirthEditText.getText()!=null){

                String[] split = dateOfBirthEditText.getText().toString().split("/");

                if(split.length==3){

                    // Converts day/month/year to year-month-day. For example, "05/03/2008" splits
                    // into three parts and becomes "2008-03-05". Empty text splits into one part
                    // and keeps null.
                    birthday=split[2]+"-"+split[1]+"-"+split[0];

                }
            }

            String phoneNumber=null;

            // An empty field sends null, not a bare prefix.
            if(phoneNumberEditText.getText()!=null &&!phoneNumberEditText.getText().toString().isEmpty()){
                phoneNumber = ccp.getSelectedCountryCodeWithPlus()+phoneNumberEditText.getText().toString();
            }

            // isValidEmail below also rejects empty text, so an empty email takes both branches
            // and gets the same marks twice.
            if(emailEditText.getText()==null || emailEditText.getText().length()<1){
                ((TextInputLayout) findViewById(R.id.ti_email)).setError(" ");
                findViewById(R.id.tv_email_error).setVisibility(View.VISIBLE);
                hasInvalidFields=true;
            }

            if(!isValidEmail(emailEditText.getText())){
                ((TextInputLayout) findViewById(R.id.ti_email)).setError(" ");
                findViewById(R.id.tv_email_error).setVisibility(View.VISIBLE);
                hasInvalidFields=true;
            }

            // The password must pass validatePassword. Its rules are applied to the trimmed text.
            if(passwordEditText.getText()==null || !validatePassword(passwordEditText.getText().toString())){
                findViewById(R.id.tv_password_error).setVisibility(View.VISIBLE);
                ((TextInputLayout) findViewById(R.id.ti_password)).setError(" ");
                hasInvalidFields=true;
            }

            // The confirmation needs only eight characters and an exact, untrimmed match with the
            // password. The next check compares the two.
            if(passwordConfirmEditText.getText()==null || passwordConfirmEditText.getText().length()<8){
                ((TextInputLayout) findViewById(R.id.ti_password_confirm)).setError(" ");
                findViewById(R.id.tv_password_confirm_error).setVisibility(View.VISIBLE);
                hasInvalidFields=true;
            }

            if(!passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString())){
                ((TextInputLayout) findViewById(R.id.ti_password_confirm)).setError(" ");
                findViewById(R.id.tv_password_confirm_error).setVisibility(View.VISIBLE);
                hasInvalidFields=true;
            }

            // Accepting the privacy policy is required. The toolbar colour on its label and on the
            // terms link shows it is missing.
            if(!((AppCompatCheckBox)findViewById(R.id.cb_privacy_policy)).isChecked()){

                ((AppCompatTextView)findViewById(R.id.btn_term_of_use)).setTextColor(getResources().getColor(R.color.colorToolbar));
                ((AppCompatCheckBox)findViewById(R.id.cb_privacy_policy)).setTextColor(getResources().getColor(R.color.colorToolbar));
                hasInvalidFields=true;

            }

            // The dialog auto-dismisses, and the error marks stay on the fields until the user
            // edits them.
            if(hasInvalidFields){
                showDialog();
            }
            else {

                hideKeyboard();

                FrameLayout frameLoading =findViewById(R.id.frame_register_loading);

                frameLoading.setVisibility(View.VISIBLE);

                // Copies the local variables so the callbacks below can capture values that are
                // effectively final.
                String finalPhoneNumber = phoneNumber;
                int finalGender = gender;
                String finalBirthday = birthday;

                Handler handler = new Handler(Looper.getMainLooper());

                // The one-second delay runs on the main looper. The loading overlay stays visible
                // until a failure callback hides it or the success screen replaces this activity.
                handler.postDelayed(() -> Tracking.guestAuthHeader(new GetTokenListener() {

                    @Override
                    public void onSuccess(String token) {

                        // The guest token is saved before the registration call, and the same
                        // token authorizes that call.
                        sharedPreferences.edit().putString("auth_token", token).apply();

                        // The email is passed as both of the first two customer values. The phone
                        // number and birthday may be null, as built above.
                        RegisterRequest registerRequest = new RegisterRequest(passwordEditText.getText().toString(),new RegisterCustomerRequest(
                                emailEditText.getText().toString(),
                                emailEditText.getText().toString(),
                                nameEditText.getText().toString(),
                                surnameEditText.getText().toString(),
                                finalPhoneNumber, finalGender, finalBirthday,true
                        ));

                        Tracking.register(registerRequest, token, new RegisterResultListener() {
                            @Override
                            public void onSuccess(RegisterResponse registerResponse) {
                                //Save data in SharedPreference
                                sharedPreferences.edit().putString("user_name",registerResponse.getFirst_name()).apply();
                                sharedPreferences.edit().putString("user_surname",registerResponse.getLast_name()).apply();
                                sharedPreferences.edit().putString("user_email",registerResponse.getEmail()).apply();
                                sharedPreferences.edit().putString("user_phone",registerResponse.getPhone_mobile()).apply();
                                // A reply without a birthday leaves any earlier stored birthday in
                                // place.
                                if(registerResponse.getBirthday()!=null) {
                                    sharedPreferences.edit().putString("birthday",registerResponse.getBirthday()).apply();
                                }
                                launchRegisterSuccess();
                            }

                            @Override
                            public void onFailure(Throwable t) {

                                // The loading overlay is hidden again only on failure. On success
                                // the activity finishes. A form the user has left shows no dialog.
                                if (!isFinishing()) {
                                    showDialogWithMessage(t.getMessage());
                                }
                                frameLoading.setVisibility(View.INVISIBLE);
                            }
                        });

                    }

                    @Override
                    public void onFailure() {
                        // A token failure gives only a generic toast, not the dialog used for a
                        // registration error.
                        Toast.makeText(RegisterActivity.this, "Failure",Toast.LENGTH_SHORT).show();
                        frameLoading.setVisibility(View.INVISIBLE);
                    }
                }),1000);

            }

        });
    }

    /**
     * Finishing here means Back from the success screen does not return to the filled form.
     */
    final void launchRegisterSuccess(){
        startActivity(new Intent(this,RegisterSuccessfulActivity.class));
        finish();
    }

    /**
     * With no focused view, a new unattached View stands in so there is still an object to read a
     * window token from.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = this.getCurrentFocus();
        if (currentFocusedView == null) {
            currentFocusedView = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(
                currentFocusedView.getWindowToken(), 0);
    }

    /**
     * Patterns.EMAIL_ADDRESS must match the whole text. Empty or null input is rejected first.
     */
    public boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Example: "Abcdefg1" passes every check. "abcdefg1" fails for lack of a capital. " Abc1234 "
     * trims to seven characters and fails the length rule.
     */
    private boolean validatePassword(String password){
        password = password.trim();

        //has numbers
        if (!password.matches(".*\\d.*")){
            return false;
        }

        //has small letter
        if (!password.matches(".*[a-z].*")){
            return false;
        }

        //has capital letter
        if (!password.matches(".*[A-Z].*")){
            return false;
        }

        //has a letter
        if (!password.matches(".*[a-zA-Z].*")){
            return false;
        }

        //length of 8 or more
        if (!password.matches(".{8,}")){
            return false;
        }
        return true;
    }

    /**
     * Opens the terms page inside WebViewActivity, which receives the address under "url" and the
     * heading under "title".
     */
    private void openTermsOfUse(){

        final String urlString = "https://legal.example/terms-of-use";

        Intent i = new Intent(this,WebViewActivity.class);
        i.putExtra("url",urlString);
        i.putExtra("title","CONDIZIONI DI UTILIZZO");
        startActivity(i);
    }

    /**
     * Same as the terms screen, with the privacy page address and its heading.
     */
    private void openPrivacyPolicy(){

        final String urlString = "https://legal.example/privacy-policy";

        Intent i = new Intent(this,WebViewActivity.class);
        i.putExtra("url",urlString);
        i.putExtra("title","PRIVACY POLICY");
        startActivity(i);
    }

    /**
     * The dialog is shown first and then its content is replaced with the error layout. It closes
     * by itself after 1500 ms or when the user cancels it.
     */
    public void showDialog()
    {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setCancelable(true).show();

        dialog.setContentView(R.layout.dialog_error_empty_mandotory_fields);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(dialog::dismiss, 1500);
    }

    /**
     * Reuses the error layout but writes the given message into it. It stays open until the user
     * taps its root or cancels it. The null checks protect against ids that the dialog cannot
     * find.
     */
    public void showDialogWithMessage(String message)
    {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setCancelable(true).show();

        dialog.setContentView(R.layout.dialog_error_empty_mandotory_fields);

        AppCompatTextView messageTextView = dialog.findViewById(R.id.tv_message);

        LinearLayout linearLayoutRoot = dialog.findViewById(R.id.ly_error_dialog_root);

        if(messageTextView!=null) {
            messageTextView.setText(message);
        }

        if(linearLayoutRoot!=null)
        {
            linearLayoutRoot.setOnClickListener(v->{
                dialog.dismiss();
            });
        }
    }

    /**
     * Age is the year difference, minus one if today's day of year is before the birth day of
     * year. Exactly 16 counts as old enough.
     */
    private boolean isUserOlderThan16(Calendar dateOfBirth) {

        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirth.get(Calendar.DAY_OF_YEAR)){
            age--;
        }

        if (age >= 16) {
            return true;
        } else {
            return false;
        }
    }
}
