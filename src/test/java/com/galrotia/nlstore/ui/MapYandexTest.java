/*
 * Drives the Yandex address flow under Robolectric. A DeliveryFieldYandex with a city set starts
 * MapYandexActivity. The test then feeds that activity's search field, suggestion list and map
 * taps, and checks what the save button publishes on the delivery view model's map_yandex_subject.
 * The steps depend on each other in order: the map centres on the city first, a house must be
 * chosen before save appears, and the subscriber is attached before save is clicked. Each
 * asynchronous step is awaited with waitFor and a timeout rather than a fixed delay.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.ui.activity.MapYandexActivity;
import com.galrotia.nlstore.ui.view.DeliveryFieldYandex;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Yandex express address: the checkout's DeliveryFieldYandex opens MapYandexActivity for its city; the user
 * types, picks a suggestion or taps the map, and saving hands the house to the delivery view model. The MapKit
 * stand-in searches stubs/yandex/geodata.json.
 */
@RunWith(RobolectricTestRunner.class)
public class MapYandexTest {

    /**
     * The city handed to the field. The results checked below, such as Невский проспект, belong to
     * Saint Petersburg, so the field must carry this city into the intent it starts.
     */
    private static final City PETERSBURG = new City(1912, "Россия, Санкт-Петербург", "Санкт-Петербург",
            "Санкт-Петербург и Ленинградская область", 41, "Россия", 1, true);

    /**
     * Reads the suggestion rows in display order. Every child is cast to TextView, so a row of any
     * other type would throw ClassCastException. An empty group gives an empty list, which the
     * test reads as no suggestions.
     */
    private static List<String> suggestions(MapYandexActivity map) {
        ViewGroup group = map.findViewById(R.id.suggest_group_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i)).getText().toString());
        return out;
    }

    @Test
    public void addressFieldOpensMapOfItsCityAndGetsTheChosenHouse() {
        AppCompatActivity checkout = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The field is built in code with a null attribute set rather than inflated from a layout.
        // setCity returns the field, so the calls chain.
        DeliveryFieldYandex field = new DeliveryFieldYandex(checkout, null).setCity(PETERSBURG);
        field.performClick();
        Intent intent = shadowOf(checkout).getNextStartedActivity();
        assertEquals(MapYandexActivity.class.getName(), intent.getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so a null on the second call shows
        // the click started exactly one activity.
        assertNull("the map is opened once", shadowOf(checkout).getNextStartedActivity());

        // The captured intent is reused, so the map receives whatever city extras the field put
        // into it.
        MapYandexActivity map = Robolectric.buildActivity(MapYandexActivity.class, intent).setup().get();
        MapView map_view = map.findViewById(R.id.map_view);
        // the city's own search centres the map on Saint Petersburg; no house is chosen at city zoom
        assertTrue(waitFor(() -> Math.abs(map_view.getMap().getCameraPosition().getTarget().getLatitude() - 59.938951) < 1e-6, 3000));
        View save = map.findViewById(R.id.save_button);
        // Save stays hidden until a house is chosen, and the city-level result does not count as
        // one.
        assertEquals(View.GONE, save.getVisibility());

        EditText search = map.findViewById(R.id.search_field);
        View list = map.findViewById(R.id.suggest_scroll_view);
        search.setText("невск");
        // The exact list is compared only after the first rows appear.
        assertTrue(waitFor(() -> !suggestions(map).isEmpty(), 5000));
        assertEquals(List.of("Невский проспект", "Невский проспект, 1", "Невский проспект, 28"), suggestions(map));
        // a street the city does not have (it is Moscow's) finds nothing
        search.setText("Ленинский");
        assertTrue(waitFor(() -> suggestions(map).isEmpty(), 5000));
        // With no results the whole scroll container is hidden, not just emptied.
        assertEquals(View.GONE, list.getVisibility());

        search.setText("Невский 28");
        // The test waits for equality rather than non-emptiness because rows from the previous
        // query may still be showing.
        assertTrue(waitFor(() -> suggestions(map).equals(List.of("Невский проспект, 28")), 5000));
        ((ViewGroup) map.findViewById(R.id.suggest_group_view)).getChildAt(0).performClick();
        // Picking a suggestion copies its text into the search field and reveals save.
        assertTrue(waitFor(() -> search.getText().toString().equals("Невский проспект, 28") && save.getVisibility() == View.VISIBLE, 3000));

        // a tap on the map chooses the house nearest to it
        map.onMapTap(map_view.getMap(), new Point(59.93690, 30.31390));
        // The tap at 59.93690, 30.31390 is about 0.00008 latitude and 0.00009 longitude from house
        // 1, so that house is the one chosen.
        assertTrue(waitFor(() -> search.getText().toString().equals("Невский проспект, 1"), 3000));

        List<MapYandexActivity.YandexPoint> handed = new ArrayList<>();
        // The subscription is made before the click so the emission from save lands in handed.
        app().getDeliveryVM2().map_yandex_subject.subscribe(handed::add);
        save.performClick();
        assertEquals(1, handed.size());
        MapYandexActivity.YandexPoint point = handed.get(0);
        assertEquals("Невский проспект", point.street);
        assertEquals("1", point.house);
        // The point carries the house's coordinates, not the tap's. The tap was 59.93690, 30.31390
        // and the result is 59.936823, 30.313806, and the 1e-6 tolerance tells the two apart.
        assertEquals(59.936823, point.lat, 1e-6);
        assertEquals(30.313806, point.lng, 1e-6);
        // Saving also finishes the map activity.
        assertTrue(map.isFinishing());
    }
}
