/*
 * Launches MainActivity and steps it through section switches, results of the activities it asks
 * for, and new intents, reading which fragment fills main_fragment_container after each step.
 * Every helper follows one flow: take the action, let shown idle the main looper so pending
 * fragment transactions commit, then return the current fragment. For results, askedFor pops the
 * request from the shadow's queues, startForResult builds the requested activity from that intent,
 * and answer feeds its result code and intent back through receiveResult. Tracking events in
 * Backend.events confirm the scan and nearby-store buttons.
 */
package pupa.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pupa.android.fragments.BeautyFragment;
import pupa.android.fragments.CouponsFragment;
import pupa.android.fragments.HomeFragment;
import pupa.android.fragments.MenuActivity;
import pupa.android.fragments.NewsFragment;
import pupa.android.fragments.SearchProductFragment;
import pupa.android.fragments.SearchStoreFragment;
import pupa.android.fragments.StoreFragment;
import pupa.backend.Backend;

/**
 * Main screen: home cards and bottom navigation switch sections; the scan, search and menu
 * answers route to the scanned product or the store map; the review reminder's extra opens the
 * saved products.
 */
public class MainActivityTest extends AppTest {

    /**
     * Kept so newIntent can deliver intents to the screen that is already running.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Setup queues the location permission request as a started activity; clearing it lets
        // later checks see only starts that the test itself causes.
        shadowOf(controller.get()).clearNextStartedActivities(); // the location permission request
        return controller.get();
    }

    private static Fragment shown(MainActivity main) {
        // Fragment changes are posted to the main looper, so it runs before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static Fragment back(MainActivity main) {
        main.onBackPressed();
        return shown(main);
    }

    /** Picks an item of the bottom navigation, as its click does. */
    private static Fragment pick(MainActivity main, int itemId) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().performIdentifierAction(itemId, 0);
        return shown(main);
    }

    /** Clicks a view of the section on screen (home cards) or of the main layout. */
    private static Fragment click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shown(main);
    }

    /** The activity the main screen asked a result of. */
    private static Intent askedFor(MainActivity main, Class<?> type, int requestCode) {
        // A start for result is recorded in two queues; this pops the for-result entry and checks
        // its target class and request code.
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        // Also pops the same start from the plain queue, so a later getNextStartedActivity does
        // not return it.
        shadowOf(main).getNextStartedActivity();
        return next.intent;
    }

    /** Starts the activity the main screen asked a result of, as Android would, and returns it. */
    private static <T extends Activity> T startForResult(MainActivity main, Class<T> type, int requestCode) {
        // The activity is built from the very intent main asked with, so its result is tied to
        // that request.
        return Robolectric.buildActivity(type, askedFor(main, type, requestCode)).setup().get();
    }

    /** Hands the finished activity's answer back to the main screen. */
    private static Fragment answer(MainActivity main, Activity from) {
        // The activity must already have finished with its result before the result is handed
        // back.
        assertTrue(from.isFinishing());
        shadowOf(main).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
        return shown(main);
    }

    @Test
    public void homeCardsAndNavigationSwitchSections() {
        MainActivity main = launch(new Intent());
        // Setup asks only for coarse location, and the screen opens on home.
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(shown(main) instanceof HomeFragment);

        // Each home card shows its section, and back from a card returns to home.
        assertTrue(click(main, R.id.news_card) instanceof NewsFragment);
        assertTrue(back(main) instanceof HomeFragment);
        assertTrue(click(main, R.id.beauty_card) instanceof BeautyFragment);
        back(main);
        assertTrue(click(main, R.id.coupon_card) instanceof CouponsFragment);
        back(main);
        assertTrue(click(main, R.id.store_card) instanceof StoreFragment);

        // Bottom navigation items switch sections the same way.
        assertTrue(pick(main, R.id.action_news) instanceof NewsFragment);
        assertTrue(pick(main, R.id.action_coupons) instanceof CouponsFragment);
        assertTrue(pick(main, R.id.action_beauty) instanceof BeautyFragment);
        // One back after three picks goes straight to home, not to the previous pick; the next
        // back finishes the screen.
        assertTrue(back(main) instanceof HomeFragment);
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void scanIsTrackedAndItsCodeOpensTheProduct() {
        MainActivity main = launch(new Intent());
        click(main, R.id.scan_button);
        // The scan button asks ScanActivity for a result with the zxing request code, and its
        // button event is the first one tracked.
        Intent scan = askedFor(main, ScanActivity.class, IntentIntegrator.REQUEST_CODE);
        waitFor("scan button event", () -> "events/products/buttons".equals(lastEventPath()));
        assertEquals("Products page barcode button", Backend.events().get(0).body.get("event"));

        // A cancelled scan opens nothing; a read code opens its product.
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "8009000000014"));
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        // The scanned code is passed unchanged as the Pid extra.
        assertEquals("8009000000014", product.getStringExtra("Pid"));
    }

    @Test
    public void searchAnswersScanOrShowStores() {
        MainActivity main = launch(new Intent());

        click(main, R.id.btn_search);
        SearchActivity search = startForResult(main, SearchActivity.class, MainActivity.SEARCH_REQUEST_CODE);
        // Taps the product search fragment's card; its answer makes main ask for a scan, tracked
        // as the search page's barcode event.
        search.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchProductFragment)
                .findFirst().get().requireView().findViewById(R.id.card).performClick();
        answer(main, search);
        askedFor(main, ScanActivity.class, IntentIntegrator.REQUEST_CODE);
        waitFor("search scan event", () -> Backend.events().stream()
                .anyMatch(e -> "Search page barcode button".equals(e.body.get("event"))));

        click(main, R.id.btn_search);
        search = startForResult(main, SearchActivity.class, MainActivity.SEARCH_REQUEST_CODE);
        // The store search card answers with nearby stores: StoreFragment without arguments and an
        // events/stores/nearby event.
        search.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchStoreFragment)
                .findFirst().get().requireView().findViewById(R.id.card).performClick();
        Fragment nearby = answer(main, search);
        assertTrue(nearby instanceof StoreFragment);
        assertNull(nearby.getArguments());
        waitFor("nearby event", () -> Backend.events().stream().anyMatch(e -> "events/stores/nearby".equals(e.path)));
        // stores found by city: StoreMapTest
    }

    @Test
    public void menuStoreAnswerShowsStoreMap() {
        MainActivity main = launch(new Intent());
        click(main, R.id.btn_menu);
        MenuActivity menu = startForResult(main, MenuActivity.class, MainActivity.MENU_REQUEST_CODE);
        // Back closes the menu without asking for a store, so main stays on home.
        menu.onBackPressed();
        assertTrue("a closed menu changes nothing", answer(main, menu) instanceof HomeFragment);
        click(main, R.id.btn_menu);
        menu = startForResult(main, MenuActivity.class, MainActivity.MENU_REQUEST_CODE);
        // The open-store button's answer makes main show StoreFragment.
        menu.findViewById(R.id.btn_open_store).performClick();
        assertTrue(answer(main, menu) instanceof StoreFragment);
    }

    /** The review reminder reuses a running main screen (ReviewReminderTest starts a new one). */
    @Test
    public void reminderIntentOpensSavedProductsOnRunningScreen() {
        MainActivity main = launch(new Intent());
        // An intent without LaunchFragment leaves home in place; with LaunchFragment true, the
        // running screen switches to BeautyFragment.
        controller.newIntent(new Intent());
        assertTrue(shown(main) instanceof HomeFragment);
        controller.newIntent(new Intent().putExtra("LaunchFragment", true));
        assertTrue(shown(main) instanceof BeautyFragment);
    }
}
