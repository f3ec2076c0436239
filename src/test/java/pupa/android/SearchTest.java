package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pupa.android.database.entity.HistorySearch;
import pupa.android.models.Store;

/**
 * Search: the tab it opens on (its cards: MainActivityTest), short query refused, products opened,
 * stores by city or name returned to the caller, history kept, searched again and removed.
 */
public class SearchTest extends AppTest {

    private static ActivityController<SearchActivity> open(boolean storeTab) {
        return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra(storeTab ? "LoadStoreTab" : "-", true)).setup();
    }

    /** Submits the query as the search view sends it back to the open screen. */
    private static SearchActivity submit(String query) {
        return open(false).newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).get();
    }

    /** The view of tab 0 (products) or 1 (stores). */
    private static View tab(SearchActivity activity, int tab) {
        return activity.getSupportFragmentManager().getFragments().get(tab).requireView();
    }

    private static View row(SearchActivity activity, int tab, int position) {
        return row(tab(activity, tab).findViewById(R.id.list), position);
    }

    /** Waits for count rows in the tab's list and gives their texts. */
    private static List<String> rows(SearchActivity activity, int tab, int count) {
        RecyclerView list = tab(activity, tab).findViewById(R.id.list);
        waitFor(count + " rows", () -> list.getAdapter().getItemCount() == count);
        layOut(list, 1080, 2400);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            texts.add(text(row(list, i).findViewById(tab == 0 ? R.id.name : R.id.text)));
        }
        return texts;
    }

    private List<HistorySearch> history() {
        List<List<HistorySearch>> seen = new ArrayList<>();
        repository().getAllHistorySearch("").observeForever(seen::add);
        waitFor("history", () -> !seen.isEmpty());
        return seen.get(0);
    }

    private static List<String> storeNames(SearchActivity activity) {
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing() && result.getBooleanExtra("SearchStoresExtra", false));
        List<String> names = new ArrayList<>();
        for (Store store : new Gson().fromJson(result.getStringExtra("StoresExtra"), Store[].class)) {
            names.add(store.getName());
        }
        return names;
    }

    @Test
    public void opensOnProductsOrStores() {
        SearchActivity products = open(false).get();
        assertEquals(View.VISIBLE + " " + View.GONE, tab(products, 0).getVisibility() + " " + tab(products, 1).getVisibility());
        SearchActivity stores = open(true).get();
        assertEquals(View.GONE + " " + View.VISIBLE, tab(stores, 0).getVisibility() + " " + tab(stores, 1).getVisibility());
    }

    @Test
    public void shortQueryIsRefusedAndNoMatchSaysSo() {
        SearchActivity activity = submit("  ab ");
        assertEquals(app.getString(R.string.search_query_short_error), ShadowToast.getTextOfLatestToast());
        assertEquals("no request", View.GONE, activity.findViewById(R.id.loading).getVisibility());

        TextView noResults = tab(submit("zzz"), 0).findViewById(R.id.no_results);
        waitFor("the answer", () -> noResults.getVisibility() == View.VISIBLE);
        assertEquals("Nessun risultato per \"zzz\"", noResults.getText().toString());
    }

    @Test
    public void productsFoundOpenTheirDetails() {
        SearchActivity activity = submit("rossetto ");
        assertEquals(List.of("Rossetto Velluto Rosso", "Rossetto Lucido Nude"), rows(activity, 0, 2));
        row(activity, 0, 1).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("P0104", details.getStringExtra("Pid"));
        assertTrue(details.getBooleanExtra("ProductFromSearch", false));
    }

    @Test
    public void storesFoundGoBackToTheCallerAndIntoHistory() {
        repository().insertHistorySearch(new HistorySearch("NAPOLI", 1L, false));
        waitFor("history", () -> history().size() == 1);

        // history rows come first, then a row per city, then one for the names found
        SearchActivity byCity = submit("roma");
        assertEquals(List.of("NAPOLI", "Roma", "roma"), rows(byCity, 1, 3));
        row(byCity, 1, 1).performClick();
        assertEquals(List.of("Roma Centro", "Roma Outlet Est"), storeNames(byCity));
        waitFor("city kept", () -> history().size() == 2);
        assertEquals("ROMA", history().get(0).getText());
        assertEquals("events/stores/city", lastEventPath());

        SearchActivity byName = submit("outlet");
        assertEquals(List.of("ROMA", "NAPOLI", "outlet"), rows(byName, 1, 3));
        row(byName, 1, 2).performClick();
        assertEquals(List.of("Milano Outlet Fiera", "Roma Outlet Est"), storeNames(byName));
        waitFor("name kept", () -> history().size() == 3);
        assertTrue(history().get(0).isSearchByName());
    }

    @Test
    public void historyRowsSearchAgainAndCanBeRemoved() {
        repository().insertHistorySearch(new HistorySearch("TORINO", 1L, false));
        repository().insertHistorySearch(new HistorySearch("NAVIGLI", 2L, true));
        repository().insertHistorySearch(new HistorySearch("ROMA", 3L, false));

        SearchActivity activity = open(true).get();
        assertEquals(List.of("ROMA", "NAVIGLI", "TORINO"), rows(activity, 1, 3));
        row(activity, 1, 2).findViewById(R.id.remove_button).performClick();
        assertEquals(List.of("ROMA", "NAVIGLI"), rows(activity, 1, 2));
        assertEquals(2, history().size());

        row(activity, 1, 1).performClick();
        waitFor("stores by name", activity::isFinishing);
        assertEquals(List.of("Milano Navigli"), storeNames(activity));
        assertEquals("NAVIGLI", shadowOf(activity).getResultIntent().getStringExtra("SearchStoresExtraName"));
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("SearchStoresExtraCity"));
    }
}
