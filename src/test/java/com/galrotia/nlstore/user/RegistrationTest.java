package com.galrotia.nlstore.user;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.RegistrationGeoChoices;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Self-registration: RegistrationActivity, CityVM and UserVM against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        backend.close();
    }

    @Test
    public void formListsTheServersCountriesAndRegions() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Spinner countries = activity.findViewById(R.id.country_spinner);
        assertTrue("countries arrive", waitFor(() -> countries.getCount() > 0, 8000));

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) titles.add(countries.getItemAtPosition(i).toString());
        assertEquals(List.of("Беларусь", "Казахстан", "Россия"), titles);
        assertEquals("the current country is chosen", "Россия", countries.getSelectedItem().toString());

        RegistrationGeoChoices choices = app().getCityVM().reg_geo_choices.getValue();
        RegistrationGeoChoices.Country kz = (RegistrationGeoChoices.Country) countries.getItemAtPosition(1);
        assertEquals("[Акмолинская область, Алматинская область]", choices.regions(kz).toString());
        activity.finish();
    }
}
