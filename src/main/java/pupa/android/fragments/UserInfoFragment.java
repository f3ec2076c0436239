/*
 * Collects the reviewer's personal details, adds the product review passed in as arguments, and
 * posts both to the server. onCreate unpacks the arguments. onCreateView builds the form and
 * partly prefills it from shared preferences. onActivityCreated fetches the view model, which the
 * success path of a send relies on. Every edit or checkbox toggle re-runs the input check that
 * enables the send button. Sending goes through one guarded Retrofit call whose response shows a
 * success or retry dialog, and onDestroy cancels that call.
 */
package pupa.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pupa.android.R;
import pupa.android.database.viewmodel.ProductListViewModel;
import pupa.android.network.RetrofitClientInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String KEY_PRODUCT_ID = "ProductIdKey";
    private static final String KEY_PRODUCT_NAME = "ProductNameKey";
    private static final String KEY_PRODUCT_LINK = "ProductLink";
    private static final String KEY_PRODUCT_RATING = "ProductRatingKey";
    private static final String KEY_PRODUCT_REVIEW_CONTENT = "ProductReviewContentKey";

    private TextInputEditText mNameEditText;
    private TextInputEditText mSurnameEditText;
    private TextInputEditText mAgeEditText;
    private TextInputEditText mCityEditText;
    private TextInputEditText mEmailEditText;

    /**
     * Product id, name, link, rating and review text copied from the arguments; they stay null or
     * zero when no arguments were set.
     */
    private String mId;
    private String mName;
    private String mLink;
    private int mRating;
    private String mContent;

    private MaterialButton mSendButton;
    private MaterialCheckBox mTermsBox;

    /**
     * Set when a send starts and cleared only by the error dialog, so repeated taps during a
     * request start no second call.
     */
    private boolean isAlreadySendingReview;
    private ProductListViewModel mProductListViewModel;

    /**
     * Only the latest call is kept, and that is the one onDestroy cancels.
     */
    private Call<Void> mReviewCall;

    public UserInfoFragment() {

    }

    /**
     * Packs the product and review into the argument Bundle rather than fields, because the
     * framework keeps arguments when it re-creates the fragment.
     */
    static UserInfoFragment newInstance(String productId,
                                        String productName,
                                        String productLink,
                                        int rating,
                                        String reviewContent) {

        UserInfoFragment fragment = new UserInfoFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PRODUCT_ID, productId);
        args.putString(KEY_PRODUCT_NAME, productName);
        args.putString(KEY_PRODUCT_LINK, productLink);
        args.putInt(KEY_PRODUCT_RATING, rating);
        args.putString(KEY_PRODUCT_REVIEW_CONTENT, reviewContent);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mId = getArguments().getString(KEY_PRODUCT_ID);
            mName = getArguments().getString(KEY_PRODUCT_NAME);
            mLink = getArguments().getString(KEY_PRODUCT_LINK);
            mRating = getArguments().getInt(KEY_PRODUCT_RATING);
            mContent = getArguments().getString(KEY_PRODUCT_REVIEW_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);

        // Profile values stored under these keys prefill the form; a missing key yields null and
        // leaves that field empty and editable.
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(
                getString(R.string.shared_preference),
                Context.MODE_PRIVATE
        );

        String userName = sharedPreferences.getString("user_name", null);
        String userSurname = sharedPreferences.getString("user_surname", null);
        String userEmail = sharedPreferences.getString("user_email", null);
        String userBirthday = sharedPreferences.getString("birthday", null);

        mNameEditText = view.findViewById(R.id.name);
        mSurnameEditText = view.findViewById(R.id.surname);
        mAgeEditText = view.findViewById(R.id.age);
        mCityEditText = view.findViewById(R.id.city);
        mEmailEditText = view.findViewById(R.id.email);

        // Each stored value fills its field and locks it against editing; this runs before the
        // text watcher is attached, so prefilling does not itself trigger checkInput.
        if (userName != null) {
            mNameEditText.setText(userName);
            mNameEditText.setEnabled(false);
        }
        if (userSurname != null) {
            mSurnameEditText.setText(userSurname);
            mSurnameEditText.setEnabled(false);
        }
        if (userEmail != null) {
            mEmailEditText.setText(userEmail);
            mEmailEditText.setEnabled(false);
        }
        // Age is derived from the stored birthday; when parsing fails calculateAge returns -1 and
        // the age field stays open for input.
        if (userBirthday != null) {
            int age = calculateAge(userBirthday);
            if (age >= 0) {
                mAgeEditText.setText(String.valueOf(age));
                mAgeEditText.setEnabled(false);
            }
        }

        MaterialButton backButton = view.findViewById(R.id.back_button);
        // Closes the keyboard before going back.
        backButton.setOnClickListener(v -> {
            hideKeyboard();
            requireActivity().onBackPressed();
        });

        mSendButton = view.findViewById(R.id.send_button);
        // sendReview starts the request, and the keyboard is hidden right after whether or not a
        // send was actually started.
        mSendButton.setOnClickListener(v -> {
            sendReview();
            hideKeyboard();
        });

        MaterialTextView textView = view.findViewById(R.id.privacy_link);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        mTermsBox = view.findViewById(R.id.privacy_box);
        // Toggling the terms box re-checks the form, since agreeing is one of the send conditions.
        mTermsBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkInput());

        // One watcher is shared by all five fields, so any edit re-runs checkInput.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mNameEditText.addTextChangedListener(textWatcher);
        mSurnameEditText.addTextChangedListener(textWatcher);
        mAgeEditText.addTextChangedListener(textWatcher);
        mCityEditText.addTextChangedListener(textWatcher);
        mEmailEditText.addTextChangedListener(textWatcher);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so any fragment asking the same activity gets this same
        // instance, and it outlives this fragment.
        mProductListViewModel = new ViewModelProvider(requireActivity()).get(ProductListViewModel.class);
    }

    /**
     * Enables sending only when all five fields are non-blank after trimming, the email matches
     * the platform email pattern, and the terms box is checked; for example, a fully valid form
     * with the box unchecked keeps the button disabled.
     */
    private void checkInput() {
        if (TextUtils.isEmpty(mNameEditText.getText().toString().trim()) ||
                TextUtils.isEmpty(mSurnameEditText.getText().toString().trim()) ||
                TextUtils.isEmpty(mAgeEditText.getText().toString().trim()) ||
                TextUtils.isEmpty(mCityEditText.getText().toString().trim()) ||
                TextUtils.isEmpty(mEmailEditText.getText().toString().trim()) ||
                !Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getText().toString().trim()).matches() ||
                !mTermsBox.isChecked()) {
            setSendButtonEnabled(false);

        } else {
            setSendButtonEnabled(true);
        }
    }

    /**
     * The dialog is shown first and then its content is replaced with a custom layout. It cannot
     * be cancelled, so the close button, which also finishes the host activity, is the only way
     * out.
     */
    private void showReviewSentDialog() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .show();

        dialog.setContentView(R.layout.dialog_review_sent);

        MaterialTextView linkView = dialog.findViewById(R.id.link);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());

        MaterialButton button = dialog.findViewById(R.id.close_button);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            requireActivity().finish();
        });
    }

    private void showReviewErrorDialog() {
        // Clearing the flag here lets the retry button, or a later tap on send, start a new
        // request.
        isAlreadySendingReview = false;

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .show();

        dialog.setContentView(R.layout.dialog_review_error);

        MaterialButton cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        MaterialButton repeatButton = dialog.findViewById(R.id.resend_button);
        repeatButton.setOnClickListener(v -> {
            dialog.dismiss();
            sendReview();
        });
    }

    /**
     * Does nothing while a request is already in flight.
     */
    private void sendReview() {

        if (!isAlreadySendingReview) {

            isAlreadySendingReview = true;

            // Field values are sent as typed, without the trimming checkInput applies; the terms
            // flag and rating are turned into strings.
            Map<String, String> reviewFields = new HashMap<>();

            reviewFields.put("first_name", mNameEditText.getText().toString());
            reviewFields.put("last_name", mSurnameEditText.getText().toString());
            reviewFields.put("age", mAgeEditText.getText().toString());
            reviewFields.put("city", mCityEditText.getText().toString());
            reviewFields.put("email", mEmailEditText.getText().toString());
            reviewFields.put("privacy", String.valueOf(mTermsBox.isChecked()));
            reviewFields.put("stars", String.valueOf(mRating));
            reviewFields.put("content", mContent);
            reviewFields.put("product_name", mName);
            reviewFields.put("link", mLink);

            // The fields are wrapped under a single "review" key, so the body is an object holding
            // one nested review object.
            Map<String, Map<String, String>> request = new HashMap<>();

            request.put("review", reviewFields);

            mReviewCall = RetrofitClientInstance.getInstance().getService().sendReview(request);

            mReviewCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Any unsuccessful status counts as failure and offers a retry, just as a
                    // network error does.
                    if (response.isSuccessful()) {
                        // On success the stored product is updated with the new rating and text,
                        // and work tagged with the product id is cancelled, before the closing
                        // dialog appears.
                        mProductListViewModel.update(mId, mRating, mContent);
                        WorkManager.getInstance(requireActivity()).cancelAllWorkByTag(String.valueOf(mId));
                        showReviewSentDialog();

                    } else {
                        showReviewErrorDialog();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // A call cancelled in onDestroy still ends here, after the fragment is gone.
                    if (call.isCanceled()) {
                        return;
                    }
                    showReviewErrorDialog();
                }
            });
        }
    }

    /**
     * Changes the background color along with the enabled state, so the button looks inactive when
     * disabled.
     */
    private void setSendButtonEnabled(boolean value) {
        if (value) {
            mSendButton.setBackgroundColor(
                    ContextCompat.getColor(requireActivity(), R.color.colorAccent));
        } else {
            mSendButton.setBackgroundColor(
                    ContextCompat.getColor(requireActivity(), R.color.colorGrayText));
        }

        mSendButton.setEnabled(value);
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending call is cancelled when the fragment is destroyed; its callback then returns
        // without touching a fragment that is gone.
        if (mReviewCall != null) mReviewCall.cancel();
    }

    /**
     * Parses a yyyy-MM-dd birthday and returns the whole years elapsed, or -1 if the text does not
     * parse.
     */
    public int calculateAge(String userBirthday) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Date birthDate;

        try {
            birthDate = dateFormat.parse(userBirthday);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }

        // The millisecond difference is truncated toward zero, so 6.4E11 ms gives 20.28 years and
        // an age of 20.
        Date currentDate = new Date();

        // Divides by the length of an average year (365.25 days) in milliseconds.
        return (int) ((currentDate.getTime() - birthDate.getTime()) / 3.15576E10);
    }
}
