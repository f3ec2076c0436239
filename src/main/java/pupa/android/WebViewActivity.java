package pupa.android;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Shows a web page (terms of use, privacy policy) inside the app, under a toolbar with the given
 * title.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Keys of the extras this screen reads. When the title extra is missing, getStringExtra gives
     * null and the toolbar shows no title.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so it is checked even though the toolbar was just
        // set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = findViewById(R.id.web_view);
        // Without a WebViewClient a link tap would hand the page over to the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * The toolbar's up arrow just closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
