package com.galrotia.nlstore.user;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.RegistrationGeoChoices;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.registration.AuthSelfRegisterResponse;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.RegistrationActivity;
import com.galrotia.nlstore.ui.activity.RegistrationResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Self-registration: RegistrationActivity, CityVM and UserVM against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class RegistrationTest {

    private static final String REGISTRATION = "POST www.shop.example /catalog/mobileapp/registration/";

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        backend.close();
    }

    private static void type(RegistrationActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Sends the form and waits for the answer to reach the screen. */
    private void submit(RegistrationActivity activity) {
        int before = (int) backend.requests.stream().filter(REGISTRATION::equals).count();
        activity.findViewById(R.id.button).performClick();
        assertTrue("registration answered", waitFor(() -> backend.requests.stream().filter(REGISTRATION::equals).count() > before
                && !app().getUserVM().reg_progress(), 8000));
    }

    @Test
    public void formRefusesTakenPhoneAndEmailThenNewClientWithManagerSignsIn() {
        UserVM vm = app().getUserVM();
        assertTrue("start-up", waitFor(() -> !vm.progress() && app().getCookieMonster().getCsrftoken() != null, 8000));
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Spinner countries = activity.findViewById(R.id.country_spinner);
        assertTrue("countries arrive", waitFor(() -> countries.getCount() > 0, 8000));

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) titles.add(countries.getItemAtPosition(i).toString());
        assertEquals(List.of("Беларусь", "Казахстан", "Россия"), titles);
        assertEquals("the current country is chosen", "Россия", countries.getSelectedItem().toString());
        RegistrationGeoChoices choices = app().getCityVM().reg_geo_choices.getValue();
        assertEquals("[Акмолинская область, Алматинская область]",
                choices.regions((RegistrationGeoChoices.Country) countries.getItemAtPosition(1)).toString());

        type(activity, R.id.last_name, "Петров");
        type(activity, R.id.first_name, "Олег");
        ((EditText) activity.findViewById(R.id.search_field_city_view).findViewById(R.id.edit_text)).setText("Москва");
        type(activity, R.id.phone_field, "8 (916) 555-12-34");
        type(activity, R.id.email_field, "Smirnov@shop.example");
        activity.findViewById(R.id.agreement_personal_check).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.i_have_manager_check).performClick();
        type(activity, R.id.manager_id, "1000123");
        submit(activity);

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Телефон: Пользователь с таким номером телефона уже зарегистрирован."));
        assertTrue(toast, toast.contains("Эл. почта: Пользователь с таким адресом электронной почты уже зарегистрирован."));
        assertTrue(toast, toast.contains("Номер консультанта: Менеджер с таким номером не найден."));
        assertNull("no one signed in", vm.profile());

        type(activity, R.id.phone_field, "+7 921 000-11-22");
        type(activity, R.id.email_field, "petrov@mail.example");
        type(activity, R.id.manager_id, "2000456");
        submit(activity);

        AuthSelfRegisterResponse response = vm.reg_response();
        assertTrue(response.getErrors(), response.isOk());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrationResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue("the new user's profile", waitFor(() -> vm.profile() != null && response.login.equals(vm.profile().id), 8000));
        assertEquals("Петров Олег", vm.profile().full_name);
        assertEquals("2000456", vm.profile().manager.id);
        assertTrue(backend.sms.toString(), backend.sms.contains("+79210001122: Вы зарегистрированы. Логин: "
                + response.login + ", пароль: " + response.password));

        RegistrationResultActivity result = Robolectric.buildActivity(RegistrationResultActivity.class, next).setup().get();
        waitFor(() -> false, 200);
        assertEquals(response.login, ((TextView) result.findViewById(R.id.login_view)).getText().toString());
        assertEquals(response.password, ((TextView) result.findViewById(R.id.password_view)).getText().toString());
        assertTrue(((TextView) result.findViewById(R.id.manager_view)).getText().toString().startsWith("2000456\nСмирнов Алексей Викторович"));
        result.finish();

        vm.logout();
        assertTrue("signed out", waitFor(() -> vm.profile() == null && !vm.progress() && app().getCookieMonster().getSessionid() == null, 8000));
        Profile again = signIn(response.login, response.password);
        assertEquals("Петров Олег", again.full_name);
    }

    @Test
    public void newClientWithoutManager() {
        UserVM vm = app().getUserVM();
        assertTrue("start-up", waitFor(() -> !vm.progress() && app().getCookieMonster().getCsrftoken() != null, 8000));
        Map<String, String> form = new HashMap<>();
        form.put("surname", "Орлова");
        form.put("name", "Анна");
        form.put("name2", "");
        form.put("sex", "F");
        form.put("birthdate", "1995-06-01");
        form.put("country", "2");
        form.put("city", "Алматы");
        form.put("phone", "+7 701 123-45-67");
        form.put("email", "orlova@mail.example");
        form.put("type", "other");
        form.put("subscribe", "False");
        vm.reg_self(form);

        assertTrue("registered and signed in", waitFor(() -> vm.reg_response() != null && vm.profile() != null, 8000));
        assertTrue(vm.reg_response().getErrors(), vm.reg_response().isOk());
        assertEquals(vm.reg_response().login, vm.profile().id);
        assertEquals("Алматы", vm.profile().client.city);
        assertNull("no manager", vm.profile().manager);
    }
}
