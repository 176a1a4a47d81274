/*
 * Drives RegistrationActivity's form. open waits for the country spinner to fill, and person fills
 * the shared fields and ticks the agreement. submit presses send and waits until the backend has
 * logged one more registration POST and UserVM's reg_progress is off. The first test checks
 * countries and regions, the phone, email and manager refusals gathered in one toast, and then a
 * successful registration. That success leads to RegistrationResultActivity, an SMS with the
 * credentials, and a working sign-in. The second test covers a client card with a wrong and then a
 * right code, the same card refused a second time, and registration without a manager.
 */
package com.galrotia.nlstore.user;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startedUp;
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
import java.util.List;

/** Self-registration: RegistrationActivity, CityVM and UserVM against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class RegistrationTest {

    /**
     * Request log key for the form's POST; submit counts it.
     */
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

    /** The person, the city, the contacts and the agreement of the form. */
    private static void person(RegistrationActivity activity, String surname, String name, String phone, String email) {
        type(activity, R.id.last_name, surname);
        type(activity, R.id.first_name, name);
        ((EditText) activity.findViewById(R.id.search_field_city_view).findViewById(R.id.edit_text)).setText("Москва");
        type(activity, R.id.phone_field, phone);
        type(activity, R.id.email_field, email);
        // The agreement box sits inside its own view, so the click goes to its inner check.
        activity.findViewById(R.id.agreement_personal_check).findViewById(R.id.check).performClick();
    }

    /** The form's screen once its countries have arrived. */
    private static RegistrationActivity open() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Spinner countries = activity.findViewById(R.id.country_spinner);
        // Countries load asynchronously; a non-empty spinner is the signal that the form is ready.
        assertTrue("countries arrive", waitFor(() -> countries.getCount() > 0, 8000));
        return activity;
    }

    private static void signedOut(UserVM vm) {
        vm.logout();
        // All three must hold: no profile, no request in flight and no session cookie. Otherwise
        // the next sign-in could meet the old session.
        assertTrue("signed out", waitFor(() -> vm.profile() == null && !vm.progress() && app().getCookieMonster().getSessionid() == null, 8000));
    }

    /** Sends the form and waits for the answer to reach the screen. */
    private void submit(RegistrationActivity activity) {
        // Counted before the click, so resending the same form still needs a new POST.
        int before = (int) backend.requests.stream().filter(REGISTRATION::equals).count();
        activity.findViewById(R.id.button).performClick();
        // reg_progress going false means UserVM has handled the answer and the toast or the next
        // screen is out.
        assertTrue("registration answered", waitFor(() -> backend.requests.stream().filter(REGISTRATION::equals).count() > before
                && !app().getUserVM().reg_progress(), 8000));
    }

    @Test
    public void formRefusesTakenPhoneAndEmailThenNewClientWithManagerSignsIn() {
        UserVM vm = app().getUserVM();
        // Start-up is finished first: its sign-out sends the app back to the catalog and would
        // close a form opened earlier.
        startedUp();
        RegistrationActivity activity = open();
        Spinner countries = activity.findViewById(R.id.country_spinner);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) titles.add(countries.getItemAtPosition(i).toString());
        assertEquals(List.of("Беларусь", "Казахстан", "Россия"), titles);
        assertEquals("the current country is chosen", "Россия", countries.getSelectedItem().toString());
        RegistrationGeoChoices choices = app().getCityVM().reg_geo_choices.getValue();
        // Position 1 is Казахстан in the list checked above; its regions come from CityVM's
        // registration choices.
        assertEquals("[Акмолинская область, Алматинская область]",
                choices.regions((RegistrationGeoChoices.Country) countries.getItemAtPosition(1)).toString());

        // The phone and email belong to an existing user, and 1000123 is the client login used
        // elsewhere, not a manager. So all three fields are refused, and the messages are joined
        // in one toast.
        person(activity, "Петров", "Олег", "8 (916) 555-12-34", "Smirnov@shop.example");
        activity.findViewById(R.id.i_have_manager_check).performClick();
        type(activity, R.id.manager_id, "1000123");
        submit(activity);

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Телефон: Пользователь с таким номером телефона уже зарегистрирован."));
        assertTrue(toast, toast.contains("Эл. почта: Пользователь с таким адресом электронной почты уже зарегистрирован."));
        assertTrue(toast, toast.contains("Номер консультанта: Менеджер с таким номером не найден."));
        assertNull("no one signed in", vm.profile());

        // Only the refused fields change; name, city and agreement stay from the first send.
        type(activity, R.id.phone_field, "+7 921 000-11-22");
        type(activity, R.id.email_field, "petrov@mail.example");
        type(activity, R.id.manager_id, "2000456");
        submit(activity);

        AuthSelfRegisterResponse response = vm.reg_response();
        // getErrors is the assertion message, so a refusal shows the server's errors.
        assertTrue(response.getErrors(), response.isOk());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrationResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The signed-in profile's id equals the login the registration response generated.
        assertTrue("the new user's profile", waitFor(() -> vm.profile() != null && response.login.equals(vm.profile().id), 8000));
        assertEquals("Петров Олег", vm.profile().full_name);
        assertEquals("2000456", vm.profile().manager.id);
        // The SMS goes to the normalized number: +7 921 000-11-22 appears as +79210001122.
        assertTrue(backend.sms.toString(), backend.sms.contains("+79210001122: Вы зарегистрированы. Логин: "
                + response.login + ", пароль: " + response.password));

        RegistrationResultActivity result = Robolectric.buildActivity(RegistrationResultActivity.class, next).setup().get();
        // The condition is never true, so this just runs the looper for about 200 ms to let the
        // result screen fill its views; the false result is ignored.
        waitFor(() -> false, 200);
        assertEquals(response.login, ((TextView) result.findViewById(R.id.login_view)).getText().toString());
        assertEquals(response.password, ((TextView) result.findViewById(R.id.password_view)).getText().toString());
        // The manager line begins with the manager's id, then a newline and the full name.
        assertTrue(((TextView) result.findViewById(R.id.manager_view)).getText().toString().startsWith("2000456\nСмирнов Алексей Викторович"));
        result.finish();

        // Signing out and back in with the generated login and password proves they work.
        signedOut(vm);
        Profile again = signIn(response.login, response.password);
        assertEquals("Петров Олег", again.full_name);
    }

    @Test
    public void clientCardNeedsItsCodeAndIsTakenOnceThenAClientWithoutManager() {
        UserVM vm = app().getUserVM();
        startedUp();
        RegistrationActivity activity = open();
        person(activity, "Орлова", "Анна", "+7 701 123-45-67", "orlova@mail.example");
        activity.findViewById(R.id.i_have_card_check).performClick();
        type(activity, R.id.card_number, "3000002");
        // 1111 is a wrong code for card 3000002, so the form is refused and nobody is signed in.
        type(activity, R.id.card_code, "1111");
        submit(activity);
        assertEquals("Код клиентской карты: Неверный код карты.", ShadowToast.getTextOfLatestToast());
        assertNull("no one signed in", vm.profile());

        type(activity, R.id.card_code, "9052");
        submit(activity);
        // A registration by card signs in the card's client: the profile id is the card number.
        assertTrue("the card's client signed in", waitFor(() -> vm.profile() != null && "3000002".equals(vm.profile().id), 8000));
        assertEquals("the card's manager", "2000456", vm.profile().manager.id);
        // The profile carries the manager's id but not the manager's passport.
        assertNull("none of the manager's private data", vm.profile().manager.passport);
        signedOut(vm);

        // A new form after sign-out; the earlier activity's fields are not reused.
        activity = open();
        person(activity, "Орлов", "Пётр", "+7 701 765-43-21", "orlov@mail.example");
        activity.findViewById(R.id.i_have_card_check).performClick();
        type(activity, R.id.card_number, "3000002");
        type(activity, R.id.card_code, "9052");
        submit(activity);
        // The card was taken by the registration above, so the right code is now refused on the
        // number.
        assertEquals("Номер клиентской карты: Клиентская карта уже зарегистрирована.", ShadowToast.getTextOfLatestToast());
        // Clicking the card check again turns the card off; the no-manager option is chosen
        // instead.
        activity.findViewById(R.id.i_have_card_check).performClick();
        activity.findViewById(R.id.i_am_not_need_manager_check).performClick();
        submit(activity);
        assertTrue("registered without a manager", waitFor(() -> vm.profile() != null && vm.reg_response().login.equals(vm.profile().id), 8000));
        // A client registered without a manager has a null manager in the profile.
        assertNull("no manager", vm.profile().manager);
    }
}
