/*
 * Shows one product review, read-only, from three intent extras: the product name formatted into a
 * title, a rating on a RatingBar and the review text, under a toolbar with up navigation and no
 * title.
 */
package pupa.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textview.MaterialTextView;

public class ShowReviewActivity extends AppCompatActivity {

    private static final String KEY_PRODUCT_NAME = "ProductNameKey";
    private static final String KEY_PRODUCT_RATING = "ProductRatingKey";
    private static final String KEY_PRODUCT_REVIEW = "ProductReviewKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_review);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String productName = intent.getStringExtra(KEY_PRODUCT_NAME);
        // A missing rating extra defaults to 1, not 0, so the bar shows one unit when the key is
        // absent.
        int rating = intent.getIntExtra(KEY_PRODUCT_RATING, 1);
        String review = intent.getStringExtra(KEY_PRODUCT_REVIEW);

        MaterialTextView productNameText = findViewById(R.id.name);
        RatingBar ratingBar = findViewById(R.id.rating);
        MaterialTextView reviewText = findViewById(R.id.review);

        // A missing name extra is null, and the format call renders it as the text "null" inside
        // the title.
        productNameText.setText(getString(R.string.show_review_title, productName));
        ratingBar.setRating(rating);
        reviewText.setText(review);

    }

}
