package pupa.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import pupa.backend.Backend;

/**
 * Store map as the main screen shows it: stores near Milan (no location here), filters, outlets,
 * details with phone and route, camera back; error answers and reload; stores of a city search
 * with their outlets, and a search that found none. Native
 * graphics: legacy Path ops take 15-25 s over each toggle of a rounded filter button.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreMapTest extends AppTest {

    private MainActivity main;
    private GoogleMap map;

    /** Clicks the filter (0 for none), waits for count rows and gives "index name" of each. */
    private List<String> rows(int filter, int count) {
        if (filter != 0) {
            main.findViewById(filter).performClick();
        }
        waitFor(count + " stores", () -> main.findViewById(R.id.list) != null
                && ((RecyclerView) main.findViewById(R.id.list)).getAdapter().getItemCount() == count
                && main.findViewById(R.id.loading).getVisibility() == View.GONE);
        ((MapView) main.findViewById(R.id.map)).getMapAsync(m -> map = m);
        RecyclerView list = main.findViewById(R.id.list);
        layOut(list, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = row(list, i);
            rows.add(text(row.findViewById(R.id.index)) + " " + text(row.findViewById(R.id.name)));
        }
        waitFor("map", () -> map != null);
        return rows;
    }

    private List<Object> markerTags() {
        return map.getMarkers().stream().map(Marker::getTag).collect(Collectors.toList());
    }

    /** Waits for the error, shown with the filters that reach the reload. */
    private void waitForError() {
        waitForError(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toggle_button_group).getVisibility());
    }

    /** Searches the stores of a city from the main screen, as its search button does. */
    private void searchCity(String city) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the location permission request
        main.findViewById(R.id.btn_search).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        search.onSearchByCity(city);
        waitFor("the stores of " + city, search::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private void openFromHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.store_card).performClick();
    }

    @Test
    public void nearbyStoresAreFilteredAndOpenFromTheirMarker() {
        openFromHome();
        assertEquals(List.of("1 Milano Centro", "2 Milano Navigli", "3 Milano Outlet Fiera", "4 Torino Porta Nuova",
                "5 Roma Centro", "6 Roma Outlet Est", "7 Napoli Chiaia"), rows(0, 7));
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), markerTags());
        assertEquals(45.46427, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13f, map.getCameraPosition().zoom, 0);

        assertEquals(List.of("1 Milano Centro", "4 Torino Porta Nuova", "5 Roma Centro", "7 Napoli Chiaia"),
                rows(R.id.treatment_button, 4));
        assertEquals(List.of(1, 4, 5, 7), markerTags());
        assertEquals("3 Milano Outlet Fiera", rows(R.id.make_up_button, 5).get(2));
        assertEquals(List.of("1 Milano Outlet Fiera", "2 Roma Outlet Est"), rows(R.id.outlet_button, 2));
        assertEquals(List.of(1, 2), markerTags());
        rows(R.id.all_button, 7);
        rows(R.id.treatment_button, 4);

        map.performMarkerClick(map.getMarkers().get(1));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("TO01", details.getStringExtra("StoreIdExtra"));
    }

    @Test
    public void storeDetailsDialAndRouteThenTheCameraComesBack() {
        openFromHome();
        rows(0, 7);
        CameraPosition before = map.getCameraPosition();
        row(main.findViewById(R.id.list), 1).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(18f, map.getCameraPosition().zoom, 0);

        StoreDetailsActivity details = Robolectric.buildActivity(StoreDetailsActivity.class, request).setup().get();
        details.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+39 02 0000 0102", dial.getAction() + " " + dial.getData());
        details.findViewById(R.id.navigation_button).performClick();
        Intent route = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.google.com/maps/dir/?api=1&destination=45.452,9.177",
                route.getAction() + " " + route.getData());

        details.onBackPressed();
        shadowOf(main).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(before.target.toString() + before.zoom, map.getCameraPosition().target.toString() + map.getCameraPosition().zoom);
    }

    @Test
    public void errorStatusesShowTheErrorAndReloadLoads() {
        Backend.answerBare("stores/nearby", 500);
        openFromHome();
        waitForError();
        Backend.reset();
        main.findViewById(R.id.reload_button).performClick();
        rows(0, 7);

        Backend.answerBare("stores/outlets", 500);
        main.findViewById(R.id.outlet_button).performClick();
        waitForError();
        Backend.reset();
        main.findViewById(R.id.reload_button).performClick();
        assertEquals(List.of("1 Milano Outlet Fiera", "2 Roma Outlet Est"), rows(0, 2));
    }

    @Test
    public void searchedStoresAreShownWithTheirCityOutlets() {
        searchCity("Roma");
        assertEquals(List.of("1 Roma Centro", "2 Roma Outlet Est"), rows(0, 2));
        assertEquals(List.of(1, 2), markerTags());
        // the camera fits both stores
        assertEquals((12.4800 + 12.5600) / 2, map.getCameraPosition().target.longitude, 1e-9);

        assertEquals(List.of("1 Roma Outlet Est"), rows(R.id.outlet_button, 1));
    }

    @Test
    public void searchThatFoundNoStoresShowsNone() {
        searchCity("Bari");
        assertEquals(List.of(), rows(0, 0));
        assertEquals(List.of(), markerTags());
    }
}
