package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import pupa.android.database.entity.Product;
import pupa.android.fragments.LegacyOrArchiveProductDetailsFragment;
import pupa.android.fragments.LiveProductDetailsFragment;

/**
 * Product details by barcode: an archived product's page; a live product's shop page, whose
 * scripts the test answers, saved to Beauty with its reminder; a barcode not found.
 */
@Config(shadows = ProductDetailsTest.PageWebView.class)
public class ProductDetailsTest extends AppTest {

    /** Keeps the scripts evaluated in the page, so that the test can answer them. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final Map<String, ValueCallback<String>> scripts = new HashMap<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.put(script, callback);
        }

        void answer(String scriptPart, String json) {
            scripts.forEach((script, callback) -> {
                if (script.contains(scriptPart)) {
                    callback.onReceiveValue(json);
                }
            });
        }
    }

    private ProductDetailsActivity open(String barcode, Class<?> page) {
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("Pid", barcode)).setup().get();
        waitFor("answer to " + barcode, () -> ShadowDialog.getLatestDialog() != null
                || activity.getSupportFragmentManager().findFragmentById(R.id.main_container) != null);
        assertEquals(page, page == null ? null : activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container).getClass());
        return activity;
    }

    @Test
    public void archivedBarcodeShowsItsProductPage() {
        ProductDetailsActivity activity = open("8009000000014", LegacyOrArchiveProductDetailsFragment.class);
        assertEquals("Fard Compatto Pesca", text(activity.findViewById(R.id.title)));
        activity.findViewById(R.id.ingredients_button).performClick();
        assertEquals("Talco, mica, ossidi di ferro.", text(activity.findViewById(R.id.button_action_content)));

        RecyclerView gallery = activity.findViewById(R.id.gallery);
        assertEquals(3, gallery.getAdapter().getItemCount());
        assertTrue(gallery.getItemDecorationAt(0) instanceof LinePagerIndicatorDecoration);
        assertEquals(2, activity.<RecyclerView>findViewById(R.id.related_list).getAdapter().getItemCount());
        waitFor("legacy open event", () -> "events/products/8009000000014".equals(lastEventPath()));
    }

    @Test
    public void livePageAddsToBeautyWithReminderAndShowsAHiddenVariantAgain() throws Exception {
        Product nude = new Product("P0104", null, "Rossetto Nude", "Nude", "https://shop.example/p0104", true);
        nude.setRating(5);
        repository().insert(nude);
        ProductDetailsActivity activity = open("8001000000011", LiveProductDetailsFragment.class);
        WebView web = activity.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://www.cosmetics-shop.example/search?q=8001000000011&disablejs=1", url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        PageWebView page = (PageWebView) shadowOf(web);
        page.answer("product-title", "\"Rossetto Velluto Rosso\"");
        page.answer("primary-image", "\"https://images.example/products/P0101.jpg\"");
        page.answer("canonical", "\"https://www.cosmetics-shop.example/P0101.html#top\"");
        page.answer("getElementById('pid')", "\"P0101\"");
        page.answer("Colore.displayValue)})", "\"Rosso\"");
        View add = activity.findViewById(R.id.add_button);
        waitFor("add button", () -> add.getVisibility() == View.VISIBLE && "Aggiungi a Beauty".equals(text(add)));
        add.performClick();
        waitFor("added", () -> "Aggiunto a Beauty".equals(text(add)));
        Product saved = stored("P0101");
        assertEquals("Rossetto Velluto Rosso / Rosso / https://www.cosmetics-shop.example/P0101.html",
                saved.getName() + " / " + saved.getColor() + " / " + saved.getLink());
        WorkInfo reminder = reminders("P0101").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, reminder.getState());
        assertTrue(reminder.getTags().contains(NotificationWorker.class.getName()));

        // Picking another colour switches to that variant, saved earlier, rated, then hidden.
        Object bridge = page.getJavascriptInterface("performClick");
        Method colorClick = bridge.getClass().getMethod("onColorClick", String.class, String.class);
        colorClick.setAccessible(true);
        colorClick.invoke(bridge, "P0104", "Nude");
        waitFor("variant not in Beauty", () -> "Aggiungi a Beauty".equals(text(add)));
        add.performClick();
        waitFor("variant added", () -> "Aggiunto a Beauty".equals(text(add)));
        assertFalse(stored("P0104").isHidden());
        assertTrue(reminders("P0104").isEmpty());
    }

    @Test
    public void unknownBarcodeShowsNotFound() {
        ProductDetailsActivity activity = open("8000000000000", null);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
