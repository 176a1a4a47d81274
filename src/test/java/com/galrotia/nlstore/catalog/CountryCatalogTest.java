/*
 * Tests under Robolectric how choosing a country on CityChoiceActivity changes the stored city and
 * country and the catalog CatalogVM shows, with ThreadSafeCookieManager installed as a shadow.
 * Each test gets its own ShopBackend, started before loadCatalog and closed afterwards. The test
 * first walks the worldwide choice through the search screen, which wants Latin letters and
 * returns its city as an activity result, then chooses Russia served from Kazakhstan, which needs
 * no search and finishes the choice screen itself.
 */
package com.galrotia.nlstore.catalog;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CityChoiceActivity;
import com.galrotia.nlstore.ui.activity.CitySearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The catalog of the countries that are regions of their own: worldwide delivery, and Russia served from Kazakhstan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class CountryCatalogTest {

    /**
     * Started before each test and closed after it, also when the test fails.
     */
    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
        // loadCatalog runs only once the backend is listening.
        loadCatalog();
    }

    @After
    public void stop() {
        backend.close();
    }

    /** The choice screen's row of a country (scrolled into view). */
    private static View row(CityChoiceActivity choice, Country country) {
        // A RecyclerView has child views only for rows on screen, so each position is scrolled to
        // and settled before its children are checked; rows are matched by their tag being this
        // very Country value.
        RecyclerView list = choice.findViewById(R.id.list_view);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            settle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).getTag() == country) return list.getChildAt(i);
        }
        // Reached only after every position has been scrolled to without a row tagged with this
        // country.
        throw new AssertionError("no row of " + country);
    }

    private static List<Integer> shown_categories() {
        List<Integer> out = new ArrayList<>();
        // Null until CatalogVM publishes categories, which gives an empty list.
        List<Category> categories = app().getCatalogVM().categoriesLD.getValue();
        if (categories != null) for (Category c : categories) out.add(c.id);
        return out;
    }

    @Test
    public void worldwideCityIsFoundInEnglishAndRussiaFromKazakhstanShowsItsOwnCategory() {
        // "Другие страны": the search asks for cities under WORLDWIDE, typed in English
        CityChoiceActivity choice = Robolectric.buildActivity(CityChoiceActivity.class).setup().get();
        settle();
        // The worldwide row starts the search for a result instead of finishing; its intent builds
        // the search screen and later carries that screen's result back.
        row(choice, Country.WW).performClick();
        ShadowActivity.IntentForResult search_intent = shadowOf(choice).getNextStartedActivityForResult();
        CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, search_intent.intent).setup().get();
        TextView english_error = search.findViewById(R.id.english_error);
        ((EditText) search.findViewById(R.id.search_field).findViewById(R.id.edit_text)).setText("Берл");
        assertEquals(View.VISIBLE, english_error.getVisibility());
        assertTrue(english_error.getText().toString(), english_error.getText().toString().contains("латинскими"));
        ((EditText) search.findViewById(R.id.search_field).findViewById(R.id.edit_text)).setText("Berl");
        assertEquals(View.GONE, english_error.getVisibility());
        RecyclerView found = search.findViewById(R.id.list_view);
        // Search results arrive asynchronously; "Berl" must match exactly one city.
        assertTrue(waitFor(() -> found.getChildCount() == 1, 10000));
        assertEquals("Германия, Берлин", ((TextView) found.getChildAt(0).findViewById(R.id.info)).getText().toString());
        found.getChildAt(0).performClick();
        // Kept by reference so the wait below can tell a newly published product list from the old
        // one.
        Object before = app().getCatalogVM().productsExLD.getValue();
        // Hands the search screen's result intent to the choice screen as onActivityResult would.
        shadowOf(choice).receiveResult(search_intent.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        settle();
        // City 7001 is the one the search returned for Berlin.
        assertEquals(7001, NLPrefs.readCity(app()).id);
        assertEquals(Country.WW, NLPrefs.readCountry(app()));
        // worldwide is sold at Russia's prices: the Russian catalog, not category 11
        assertTrue(waitFor(() -> app().getCatalogVM().productsExLD.getValue() != before && shown_categories().equals(Arrays.asList(10, 20, 30, 40)), 10000));

        // "Россия (из Казахстана)": only category 11, whose goods are sold from Kazakhstan
        choice = Robolectric.buildActivity(CityChoiceActivity.class).setup().get();
        settle();
        // This country needs no search: the tap alone finishes the choice screen.
        row(choice, Country.RU_FROM_KZ).performClick();
        assertTrue(waitFor(choice::isFinishing, 10000));
        assertEquals(Country.RU_FROM_KZ, NLPrefs.readCountry(app()));
        // The message shows the last shown ids if the wait times out.
        assertTrue(String.valueOf(shown_categories()), waitFor(() -> shown_categories().equals(Arrays.asList(11)), 10000));
    }
}
