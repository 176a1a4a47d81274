/*
 * Opens MainActivity's contacts tab under Robolectric for a given city and checks the result once
 * ShopBackend answers. It looks at the region title, the texts of the list tab, and ContactsVM's
 * map points and state LiveData. contacts sets the city before startedUp and before the activity
 * is built, so the region requested is that city's. A region that is refused leads to a FAILED
 * state, a snackbar and an empty title. From there the test walks the region list by country with
 * clicks until a region loads.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startedUp;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.contacts.ContactsVM;
import com.galrotia.nlstore.module.contacts.MapPoint;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The contacts screen from the main screen's contacts entry against the stand-in's contacts: the chosen city's
 * region, the map points handed to the map, and the region list reached when a region is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class ContactsTest {

    private ShopBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        NLPrefs.setPrefFirstTime(app(), false);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause();
        backend.close();
    }

    /** MainActivity with the city chosen, then its contacts entry. */
    private MainActivity contacts(City city) {
        // The city is set before the activity exists, then prolonged so the choice counts as
        // current at startup.
        app().getCityVM().set_city(city, false);
        NLPrefs.prolongCity(app());
        startedUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        main.findViewById(R.id.bottom_nav_item_contacts).performClick();
        settle();
        return main;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.region_title)).getText().toString();
    }

    /** The texts of the list tab, one line per entry. */
    private static String list(MainActivity main) {
        // Only TextView children are read, so any other views in the container are skipped; each
        // text ends in a newline, so the contains checks match text from a single entry.
        ViewGroup list = main.findViewById(R.id.list_container);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView) sb.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    /**
     * Returns the first TextView whose text equals the string exactly, or null; the callers click
     * the result at once, so a missing text fails with a NullPointerException.
     */
    private static View child_with_text(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) group.getChildAt(i)).getText()))
                return group.getChildAt(i);
        return null;
    }

    @Test
    public void theChosenCitysRegionIsAskedFirstAndListedAndThePointsGoToTheMap() {
        MainActivity main = contacts(City.DEFAULT);
        assertTrue(waitFor(() -> title(main).equals("Россия, Москва и Московская область"), 8000));
        List<String> asked = backend.requests;
        // indexOf gives the first position of each request in the log, so the check below proves
        // the region list was asked for before region 40's details.
        int regions = asked.indexOf("GET www.shop.example /api/catalog3/v1/contacts/regions/");
        assertTrue(regions >= 0);
        assertTrue(asked.indexOf("GET www.shop.example /api/catalog3/v1/contacts/regions/40/") > regions);

        String list = list(main);
        assertTrue(list, list.contains("Москва") && list.contains("ул. Тверская, д. 12") && list.contains("Иванова Анна"));
        assertTrue(list, list.contains("Мытищи") && list.contains("Пункт выдачи"));
        // An entry from another region must be absent, so the list holds only the chosen region's
        // contacts.
        assertTrue(list, !list.contains("Невский"));

        // Google's map needs Play services, which are missing here: what the screen hands to it is the points.
        ContactsVM vm = app().getContactsVM();
        assertTrue(waitFor(() -> vm.map_points_ld().getValue() != null, 8000));
        List<MapPoint> points = vm.map_points_ld().getValue();
        // Ten points in all; in this data point_type 0 goes with status "Магазин" and 1 with
        // "Пункт выдачи", and the 1e-9 delta makes the coordinate checks all but exact.
        assertEquals(10, points.size());
        MapPoint shop = points.get(0);
        assertEquals(0, shop.point_type);
        assertEquals("Магазин", shop.status);
        assertEquals(55.7629, shop.lat, 1e-9);
        assertEquals(37.6075, shop.lng, 1e-9);
        assertTrue(shop.html.contains("ул. Тверская, д. 12"));
        MapPoint store = points.get(3);
        assertEquals(1, store.point_type);
        assertEquals("Пункт выдачи", store.status);
        assertEquals(ContactsVM.State.SUCCESSFUL, vm.map_points_state_ld().getValue());
    }

    @Test
    public void aRegionWithoutContactsIsRefusedAndAnotherIsChosenFromTheRegionList() {
        // Built directly, not taken from ShopBackend; the 16 passed here reappears as the region
        // in the request path checked below.
        City kazan = new City(2210, "Россия, Казань", "Казань", "Республика Татарстан", 16, "Россия", 1, false);
        MainActivity main = contacts(kazan);
        ContactsVM vm = app().getContactsVM();
        assertTrue(waitFor(() -> vm.region_info_state_ld().getValue() == ContactsVM.State.FAILED, 8000));
        assertTrue(backend.requests.contains("GET www.shop.example /api/catalog3/v1/contacts/regions/16/"));
        // The error appears in a Material snackbar, looked up by the library's own text id.
        TextView error = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(error);
        assertEquals(main.getString(R.string.contacts_error_region_info), error.getText().toString());
        // After the refusal no region is shown, so the title is empty.
        assertEquals("", title(main));

        // With no region, the list's points tab offers the region list by country.
        main.findViewById(R.id.list_tab).performClick();
        main.findViewById(R.id.region_list_points_button).performClick();
        settle();
        ViewGroup choice = main.findViewById(R.id.choice_region_container);
        // Three children before a country is opened and five after, so clicking "Казахстан" adds
        // its two regions into the same container.
        assertEquals(3, choice.getChildCount());
        child_with_text(choice, "Казахстан").performClick();
        settle();
        assertEquals(5, choice.getChildCount());
        child_with_text(choice, "Алматинская область").performClick();
        // Choosing a region sets the title and the list and moves the state back to SUCCESSFUL.
        assertTrue(waitFor(() -> title(main).equals("Казахстан, Алматинская область"), 8000));
        assertTrue(list(main).contains("пр. Абая, д. 44"));
        assertEquals(ContactsVM.State.SUCCESSFUL, vm.region_info_state_ld().getValue());
    }
}
