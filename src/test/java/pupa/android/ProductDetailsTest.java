/*
 * Drives ProductDetailsActivity by its Pid extra and checks what fills main_container: the archive
 * fragment for an old barcode, the live fragment for a shop barcode, or a dialog when nothing
 * matches. For live pages, the PageWebView shadow stores each evaluated script with its callback
 * instead of running it. After loadPage fires onPageStarted and onPageFinished, answerProduct
 * feeds each script a JSON result, picking the script by a piece of its text. Requests and load
 * errors are built by hand and passed straight to the WebViewClient, to check link rewriting and
 * the no_connection view.
 */
package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
 * scripts the test answers, saved to Beauty with its reminder, its links, load errors and a page
 * with no product; a barcode not found.
 */
@Config(shadows = ProductDetailsTest.PageWebView.class)
public class ProductDetailsTest extends AppTest {

    /** Keeps the scripts evaluated in the page, so that the test can answer them. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Keyed by the whole script text, so a script evaluated twice keeps only its latest
         * callback.
         */
        final Map<String, ValueCallback<String>> scripts = new HashMap<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Nothing runs in the page; the callback waits here until answer is called.
            scripts.put(script, callback);
        }

        /**
         * Answers every stored script whose text contains scriptPart, so one part can reach
         * several scripts; scripts that no part matches stay unanswered.
         */
        void answer(String scriptPart, String json) {
            scripts.forEach((script, callback) -> {
                if (script.contains(scriptPart)) {
                    callback.onReceiveValue(json);
                }
            });
        }
    }

    /**
     * A null page means a not-found dialog is expected instead of a fragment.
     */
    private ProductDetailsActivity open(String barcode, Class<?> page) {
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("Pid", barcode)).setup().get();
        // Either outcome ends the wait: a dialog shown, or some fragment placed in main_container.
        waitFor("answer to " + barcode, () -> ShadowDialog.getLatestDialog() != null
                || activity.getSupportFragmentManager().findFragmentById(R.id.main_container) != null);
        // When page is null, both sides are null and the fragment lookup is skipped, since no
        // fragment is expected.
        assertEquals(page, page == null ? null : activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container).getClass());
        return activity;
    }

    /** Starts and finishes loading the live page, as the WebView reports it, and gives the page. */
    private static PageWebView loadPage(WebView web) {
        // Both callbacks get the URL the activity loaded last, so the client sees the load it
        // started itself.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The cast holds because the class-level Config installs PageWebView as the shadow of
        // every WebView.
        return (PageWebView) shadowOf(web);
    }

    /** Answers the page's five scripts as the page of P0101 with this title would. */
    private static void answerProduct(PageWebView page, String titleJson) {
        // Passing "null" as titleJson makes the page look like one without a product.
        page.answer("product-title", titleJson);
        page.answer("primary-image", "\"https://images.example/products/P0101.jpg\"");
        // The #top suffix lets the later getLink assertion show that the saved link drops it.
        page.answer("canonical", "\"https://www.cosmetics-shop.example/P0101.html#top\"");
        page.answer("getElementById('pid')", "\"P0101\"");
        page.answer("Colore.displayValue)})", "\"Rosso\"");
    }

    /** A request of the page's main frame, or of one of its images or scripts. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // answers getUrl and isForMainFrame, the two that the client and WebViewClient read
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * Reports a host-lookup failure for url; mainFrame decides whether the page itself failed or
     * only one of its resources did.
     */
    private static void failToLoad(WebView web, String url, boolean mainFrame) {
        shadowOf(web).getWebViewClient().onReceivedError(web, request(url, mainFrame), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    @Test
    public void archivedBarcodeShowsItsProductPage() {
        ProductDetailsActivity activity = open("8009000000014", LegacyOrArchiveProductDetailsFragment.class);
        assertEquals("Fard Compatto Pesca", text(activity.findViewById(R.id.title)));
        // The ingredients text shows in button_action_content only after this click.
        activity.findViewById(R.id.ingredients_button).performClick();
        assertEquals("Talco, mica, ossidi di ferro.", text(activity.findViewById(R.id.button_action_content)));

        RecyclerView gallery = activity.findViewById(R.id.gallery);
        assertEquals(3, gallery.getAdapter().getItemCount());
        // The gallery's first decoration must be the pager indicator.
        assertTrue(gallery.getItemDecorationAt(0) instanceof LinePagerIndicatorDecoration);
        assertEquals(2, activity.<RecyclerView>findViewById(R.id.related_list).getAdapter().getItemCount());
        // The open event is awaited rather than asserted at once, because it may arrive after the
        // page shows.
        waitFor("legacy open event", () -> "events/products/8009000000014".equals(lastEventPath()));
    }

    @Test
    public void livePageAddsToBeautyWithReminderAndShowsAHiddenVariantAgain() throws Exception {
        // Saved before the page opens, rated 5 and passed true as the last argument, which the
        // later isHidden check expects to be cleared.
        Product nude = new Product("P0104", null, "Rossetto Nude", "Nude", "https://shop.example/p0104", true);
        nude.setRating(5);
        repository().insert(nude);
        ProductDetailsActivity activity = open("8001000000011", LiveProductDetailsFragment.class);
        WebView web = activity.findViewById(R.id.webview);
        // A barcode is looked up through the shop's search URL with disablejs=1 appended.
        assertEquals("https://www.cosmetics-shop.example/search?q=8001000000011&disablejs=1", shadowOf(web).getLastLoadedUrl());
        PageWebView page = loadPage(web);
        answerProduct(page, "\"Rossetto Velluto Rosso\"");
        View add = activity.findViewById(R.id.add_button);
        // Waits for both the visibility and the label, because the script answers reach the
        // fragment through callbacks.
        waitFor("add button", () -> add.getVisibility() == View.VISIBLE && "Aggiungi a Beauty".equals(text(add)));
        add.performClick();
        waitFor("added", () -> "Aggiunto a Beauty".equals(text(add)));
        Product saved = stored("P0101");
        // Name, colour and link come from the title, Colore and canonical answers, and the link
        // loses its #top part.
        assertEquals("Rossetto Velluto Rosso / Rosso / https://www.cosmetics-shop.example/P0101.html",
                saved.getName() + " / " + saved.getColor() + " / " + saved.getLink());
        WorkInfo reminder = reminders("P0101").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, reminder.getState());
        // The worker's class name among the tags ties this work to NotificationWorker.
        assertTrue(reminder.getTags().contains(NotificationWorker.class.getName()));

        // Picking another colour switches to that variant, saved earlier, rated, then hidden.
        Object bridge = page.getJavascriptInterface("performClick");
        // onColorClick is reached by reflection on the object registered as performClick, and is
        // made accessible in case it is not public.
        Method colorClick = bridge.getClass().getMethod("onColorClick", String.class, String.class);
        colorClick.setAccessible(true);
        // The arguments are the variant's id and colour, matching the product saved at the start.
        colorClick.invoke(bridge, "P0104", "Nude");
        // Because P0104 is hidden, the button reads Aggiungi again instead of Aggiunto.
        waitFor("variant not in Beauty", () -> "Aggiungi a Beauty".equals(text(add)));
        add.performClick();
        waitFor("variant added", () -> "Aggiunto a Beauty".equals(text(add)));
        // Adding the variant clears the hidden flag of the P0104 saved earlier.
        waitFor("variant shown again", () -> !stored("P0104").isHidden());
        // The variant was already rated, and no reminder is expected for it.
        assertTrue(reminders("P0104").isEmpty());
    }

    @Test
    public void pageWithoutAProductOffersNoAdd() {
        ProductDetailsActivity activity = open("8001000000011", LiveProductDetailsFragment.class);
        // A title answered as JSON null stands for a page without a product.
        answerProduct(loadPage(activity.findViewById(R.id.webview)), "null");
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.add_button).getVisibility());
    }

    @Test
    public void tappedLinksOpenTheirProductPage() {
        WebView web = open("8001000000011", LiveProductDetailsFragment.class).findViewById(R.id.webview);
        // A product link ending in .html and one without it both become a ProdBar URL with the
        // same pid and disablejs=1.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.cosmetics-shop.example/trucco/P0102.html", true));
        assertEquals("https://www.cosmetics-shop.example/ProdBar?pid=P0102&disablejs=1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.cosmetics-shop.example/trucco/P0103", true));
        assertEquals("https://www.cosmetics-shop.example/ProdBar?pid=P0103&disablejs=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onlyAFailedPageShowsTheErrorAndReloadShowsOnePage() {
        ProductDetailsActivity activity = open("8001000000011", LiveProductDetailsFragment.class);
        WebView web = activity.findViewById(R.id.webview);
        // Here the start and finish callbacks are fired by hand, with an error between them,
        // instead of through loadPage.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // An image failing outside the main frame must leave no_connection hidden.
        failToLoad(web, "https://images.example/missing.jpg", false);
        assertEquals(View.GONE, activity.findViewById(R.id.no_connection).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // A non-empty script map shows that the page was still read after the resource error.
        assertFalse("the page is read", ((PageWebView) shadowOf(web)).scripts.isEmpty());

        // A main-frame failure of the page URL itself does show the error view.
        failToLoad(web, url, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_connection).getVisibility());
        activity.findViewById(R.id.reload_button).performClick();
        settle();
        // Reloading must replace the live fragment and leave exactly one, not add a second.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LiveProductDetailsFragment).count());
    }

    @Test
    public void unknownBarcodeShowsNotFound() {
        // A null page expects the not-found dialog and no fragment.
        ProductDetailsActivity activity = open("8000000000000", null);
        // Closing the dialog must finish the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
