/*
 * newInstance builds the arguments and onCreate reads them back, and the product name is placed in
 * the title once the activity exists. The next button requires a whole star before it adds the
 * next fragment to main_container. That fragment sits on top, with this one hidden and on the back
 * stack, so Back returns here with the rating and text still entered.
 */
package pupa.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import pupa.android.R;

/**
 * Collects the rating and text of a product review, then continues to {@link UserInfoFragment}.
 */
public class ReviewFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_PRODUCT_ID = "ProductIdKey";
    private static final String KEY_PRODUCT_NAME = "ProductNameKey";
    private static final String KEY_PRODUCT_LINK = "ProductLink";
    private String mId;
    private String mName;
    private String mLink;
    private MaterialTextView mTitleText;
    private RatingBar mRatingBar;

    public ReviewFragment() {
        // Required empty public constructor
    }

    public static ReviewFragment newInstance(String id, String title, String link) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PRODUCT_ID, id);
        args.putString(KEY_PRODUCT_NAME, title);
        args.putString(KEY_PRODUCT_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay null and are passed on as null.
        if (getArguments() != null) {
            mId = getArguments().getString(KEY_PRODUCT_ID);
            mName = getArguments().getString(KEY_PRODUCT_NAME);
            mLink = getArguments().getString(KEY_PRODUCT_LINK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review, container, false);

        mTitleText = view.findViewById(R.id.title);
        TextInputEditText contentEditText = view.findViewById(R.id.content);
        MaterialButton cancelButton = view.findViewById(R.id.cancel_button);
        // Cancel acts like the Back key: it pops the back stack if there is an entry, or otherwise
        // leaves the activity.
        cancelButton.setOnClickListener(v -> requireActivity().onBackPressed());

        MaterialButton nextButton = view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(v -> {
            hideKeyboard();
            // The rating is truncated to an int, so half a star becomes 0 and is refused, while
            // 4.5 becomes 4.
            int rating = (int) mRatingBar.getRating();
            if (rating > 0) {
                String content = contentEditText.getText().toString();
                UserInfoFragment fragment = UserInfoFragment.newInstance(mId, mName, mLink, rating, content);
                // Using add and hide rather than replace keeps this view and its input alive, and
                // addToBackStack lets Back undo both steps at once.
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.main_container, fragment)
                        .hide(this)
                        .commit();
            } else {
                Toast.makeText(getActivity(), getString(R.string.review_error_no_rating), Toast.LENGTH_SHORT).show();
            }
        });

        // The next button's listener reads mRatingBar only when tapped, which is always after this
        // assignment.
        mRatingBar = view.findViewById(R.id.rating);

        return view;
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to pass, so the call is skipped.
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the review_title string resource with the product name read in onCreate.
        mTitleText.setText(getString(R.string.review_title, mName));
    }
}
