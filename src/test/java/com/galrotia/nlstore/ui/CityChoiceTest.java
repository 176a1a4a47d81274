/*
 * Runs CityChoiceActivity and CitySearchActivity under Robolectric against ShopBackend and finds
 * list rows by their view tag. It checks three ways out of the choice screen: a country row that
 * opens the search, the detected city row chosen at once, and the RU_FROM_KZ row that fetches its
 * city itself. Each path ends with the choice screen finishing and the choice read back from
 * NLPrefs. Two paths also check that product availability was requested for the new city id. The
 * search's result is handed back to the choice screen by hand through receiveResult.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.products.availability.Status;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CityChoiceActivity;
import com.galrotia.nlstore.ui.activity.CitySearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Predicate;

/**
 * Choosing a city: the choice screen's rows (a detected city, a country leading to the search, the RU_FROM_KZ
 * region) against the stand-in's cities; the choice is stored in NLPrefs and the city's availability is fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {

    /**
     * Started in start and closed in stop, so each test sees only its own requests; the log holds
     * strings made of the method, a space, the host and the path.
     */
    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        backend.close();
    }

    /** The row of the list whose tag matches, scrolling to it if need be. */
    private static View row(RecyclerView list, Predicate<Object> tag) {
        // A one-element array lets the lambda passed to waitFor store the match, since the lambda
        // cannot assign a local variable.
        View[] found = new View[1];
        int count = list.getAdapter().getItemCount();
        // RecyclerView binds only the rows near the visible range, so the loop scrolls to each
        // position in turn and searches the bound children. It stops at the first match or after
        // the last position, and returns null when no tag matches.
        for (int position = 0; position < count && found[0] == null; position++) {
            list.scrollToPosition(position);
            // A 50 ms wait per position gives the scroll time to lay out rows; its boolean result
            // is ignored because found[0] carries the outcome.
            waitFor(() -> {
                for (int i = 0; i < list.getChildCount(); i++)
                    if (tag.test(list.getChildAt(i).getTag())) found[0] = list.getChildAt(i);
                return found[0] != null;
            }, 50);
        }
        return found[0];
    }

    private boolean availabilityAskedFor(int city_id) {
        // The match is exact, query included, so a request for any other city id does not count.
        return backend.requests.contains("GET www.shop.example /catalog/mobileapp/products-availability/?city_id=" + city_id);
    }

    @Test
    public void countryRowSearchesItsCitiesAndTheChosenCityIsKeptWithItsAvailability() {
        loadCatalog();
        CityChoiceActivity choice = Robolectric.buildActivity(CityChoiceActivity.class).setup().get();
        settle();
        // Country rows carry the Country constant itself as their tag, hence the identity
        // comparison.
        View kz = row(choice.findViewById(R.id.list_view), tag -> tag == Country.KZ);
        assertNotNull(kz);
        kz.performClick();
        // Clicking a country starts CitySearchActivity for a result rather than choosing a city.
        ShadowActivity.IntentForResult search_intent = shadowOf(choice).getNextStartedActivityForResult();
        assertEquals(CitySearchActivity.class.getName(), search_intent.intent.getComponent().getClassName());
        assertEquals(CitySearchActivity.REQUEST_CODE, search_intent.requestCode);

        // The search is built from the very intent the choice screen sent, so it gets that
        // screen's extras. Typing "Алм" produces a request with the lowercased term and country
        // KZ.
        CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, search_intent.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_field).findViewById(R.id.edit_text)).setText("Алм");
        assertTrue(waitFor(() -> backend.requests.contains("GET www.shop.example /api/catalog3/v1/city/?term=алм&country=KZ"), 3000));
        RecyclerView found = search.findViewById(R.id.list_view);
        // Exactly one match is expected: its text is the city name and its info reads country,
        // then city.
        assertTrue(waitFor(() -> found.getChildCount() == 1, 3000));
        assertEquals("Алматы", ((TextView) found.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("Казахстан, Алматы", ((TextView) found.getChildAt(0).findViewById(R.id.info)).getText().toString());

        found.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The search's result code and intent are delivered to the choice screen under the intent
        // it originally started.
        shadowOf(choice).receiveResult(search_intent.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        settle();

        assertTrue(choice.isFinishing());
        City kept = NLPrefs.readCity(app());
        assertEquals(3001, kept.id);
        assertEquals(Country.KZ, NLPrefs.readCountry(app()));
        // needUpdateCity reads false once a city has been stored.
        assertFalse(NLPrefs.needUpdateCity(app()));
        assertEquals(3001, app().getCityVM().current_city().id);
        // Availability follows the city: the stand-in's omega-3 is on transfer in Almaty, in stock in Moscow.
        assertTrue(waitFor(() -> availabilityAskedFor(3001), 5000));
        // Waits until the availability response has been applied to product 2003 in CatalogVM, not
        // merely until it was requested.
        assertTrue(waitFor(() -> {
            ProductEx omega = app().getCatalogVM().getProductById(2003);
            return omega != null && omega.available != null && omega.available.getStatus() == Status.ON_TRANSFER;
        }, 5000));
    }

    @Test
    public void detectedCityRowIsChosenAtOnce() {
        CityChoiceActivity choice = Robolectric.buildActivity(CityChoiceActivity.class).setup().get();
        // The city found by the address (the stand-in's Moscow) is listed once under the header.
        assertTrue(waitFor(() -> backend.requests.contains("GET www.shop.example /api/catalog3/v1/city/?by_ip=1"), 3000));
        RecyclerView list = choice.findViewById(R.id.list_view);
        View moscow = row(list, tag -> tag instanceof City && ((City) tag).id == 1878);
        assertNotNull(moscow);
        // The count is one header, one detected-city row and one row per Country value, so a
        // second detected row would raise it.
        assertEquals(1 + 1 + Country.values().length, list.getAdapter().getItemCount());
        // Nothing is stored until a row is clicked.
        assertNull(NLPrefs.readCity(app()));

        moscow.performClick();
        settle();
        assertTrue(choice.isFinishing());
        assertEquals(1878, NLPrefs.readCity(app()).id);
        assertEquals(Country.RU, NLPrefs.readCountry(app()));
        assertFalse(NLPrefs.needUpdateCity(app()));
        // Choosing the detected city starts no other activity.
        assertNull(shadowOf(choice).getNextStartedActivity());
    }

    @Test
    public void russiaFromKazakhstanRowTakesItsCityWithoutSearch() {
        CityChoiceActivity choice = Robolectric.buildActivity(CityChoiceActivity.class).setup().get();
        settle();
        View row = row(choice.findViewById(R.id.list_view), tag -> tag == Country.RU_FROM_KZ);
        assertNotNull(row);
        row.performClick();
        // The progress frame shows while the RU_FROM_KZ city is fetched, and the wait then lasts
        // until the screen finishes.
        assertEquals(View.VISIBLE, choice.findViewById(R.id.progress_frame).getVisibility());
        assertTrue(waitFor(choice::isFinishing, 5000));
        assertNull(shadowOf(choice).getNextStartedActivity());
        // The request log is the failure message, so a mismatch shows what was actually asked.
        assertTrue(String.valueOf(backend.requests), backend.requests.contains("GET www.shop.example /api/catalog3/v1/city/?term=Russia&country=RU-FROM-KZ"));
        assertEquals(3900, NLPrefs.readCity(app()).id);
        assertTrue(waitFor(() -> availabilityAskedFor(3900), 5000));
    }
}
