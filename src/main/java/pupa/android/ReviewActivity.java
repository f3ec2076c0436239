/*
 * Hosts a ReviewFragment for one product. The product id, colour, link and name come from intent
 * extras under the keys below. When a colour is given, it is appended to the name in parentheses
 * before the fragment is built. For example, name "Rossetto" and colour "02" become "Rossetto
 * (02)". The toolbar hides its title and shows only the up arrow.
 */
package pupa.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import pupa.android.fragments.ReviewFragment;

public class ReviewActivity extends AppCompatActivity {

    private static final String KEY_PRODUCT_ID = "ProductIdKey";
    private static final String KEY_PRODUCT_COLOR = "ProductColorKey";
    private static final String KEY_PRODUCT_LINK = "ProductLink";
    private static final String KEY_PRODUCT_NAME = "ProductNameKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String productId = intent.getStringExtra(KEY_PRODUCT_ID);
        String productColor = intent.getStringExtra(KEY_PRODUCT_COLOR);
        String productLink = intent.getStringExtra(KEY_PRODUCT_LINK);
        String productName = intent.getStringExtra(KEY_PRODUCT_NAME);
        if(productColor != null && !productColor.isEmpty()) {
            productName = productName + " (" + productColor + ")";
        }


        ReviewFragment reviewFragment = ReviewFragment.newInstance(productId, productName, productLink);
        // The fragment goes into main_container, replacing whatever that container already holds.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, reviewFragment).commit();
    }

}
