/*
 * Drives the Moscow checkout screen against a ShopBackend started for each test, covering
 * postamats, pick-up points, Yandex express and the card payment gates. Each test opens the screen
 * through checkout() and picks a delivery type with pick, which waits for the next variant answer
 * from DeliveryVM2. It then fills the recipient and pushes a map choice straight into
 * vm.map_subject or vm.map_yandex_subject, the way the map screens hand one back. A wrong choice
 * goes through refused, which expects the server's message on screen and no validate_response. A
 * good one goes through order, which confirms and returns the address of the created order.
 */
package com.galrotia.nlstore.order;

import static com.galrotia.nlstore.order.OrderFlow.app;
import static com.galrotia.nlstore.order.OrderFlow.cart_with;
import static com.galrotia.nlstore.order.OrderFlow.catalog;
import static com.galrotia.nlstore.order.OrderFlow.find;
import static com.galrotia.nlstore.order.OrderFlow.next_started;
import static com.galrotia.nlstore.order.OrderFlow.returning_user;
import static com.galrotia.nlstore.order.OrderFlow.settle;
import static com.galrotia.nlstore.order.OrderFlow.sign_in_client;
import static com.galrotia.nlstore.order.OrderFlow.start;
import static com.galrotia.nlstore.order.OrderFlow.texts;
import static com.galrotia.nlstore.order.OrderFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryOfficeDetailsResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryOffices;
import com.galrotia.nlstore.module.delivery2.DeliveryType;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.DeliveryActivity2;
import com.galrotia.nlstore.ui.activity.DeliveryConfirmationActivity;
import com.galrotia.nlstore.ui.activity.DeliveryMapActivity;
import com.galrotia.nlstore.ui.activity.MapYandexActivity;
import com.galrotia.nlstore.ui.view.DeliveryFieldPickUpPoint;
import com.galrotia.nlstore.ui.view.DeliveryFieldRequestable;
import com.galrotia.nlstore.ui.view.DeliveryPaymentCardView;
import com.galrotia.nlstore.ui.view.DeliveryPaymentView;
import com.galrotia.nlstore.ui.view.DeliveryTypeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/**
 * The checkout's own branches for postamats, pick-up points and Yandex express in Moscow, and the card
 * payment gates. The Google map (DeliveryMapActivity) can't run without Play services: the tests check
 * the points its callers hand it, and hand back a choice the way it does (DeliveryVM2.map_subject);
 * the Yandex point comes back the way MapYandexActivity hands it (map_yandex_subject).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class DeliveryPointsTest {

    /**
     * Started before each test and closed after it. Its requests list holds each call the screens
     * made as a string, and the tests match those strings by prefix or by equality.
     */
    private ShopBackend backend;
    /**
     * The app's DeliveryVM2, as returned by cart_with. Its variant_response, validate_response and
     * create_response fields are what every wait here polls.
     */
    private DeliveryVM2 vm;

    @Before
    public void start_backend() throws Exception {
        // The order matters: the backend must be up before any app call. The catalog is loaded
        // before sign-in because catalog() lets start-up settle first, and sign-in must precede
        // the cart sync. cart_with takes id/quantity pairs, so (1001, 1) is a cart of one row.
        backend = ShopBackend.start();
        returning_user();
        catalog();
        sign_in_client();
        vm = cart_with(1001, 1);
    }

    @After
    public void stop_backend() {
        // Closes this test's backend so the next setup starts its own.
        backend.close();
    }

    /** Checkout for Moscow, once its first type (the office) offers payments. */
    private DeliveryActivity2 checkout() throws Exception {
        DeliveryActivity2 delivery = start(DeliveryActivity2.class);
        // No type is picked here: once the first variant answer arrives, the first type already
        // lists its payments. Both conditions must hold within 10 s.
        assertTrue("payments offered", waitFor(() -> vm.variant_response != null && payments(delivery).getChildCount() > 0, 10000));
        return delivery;
    }

    private static ViewGroup payments(Activity delivery) {
        // The card rows that card() looks for are found among this layout's descendants.
        return delivery.findViewById(R.id.delivery_payment_layout);
    }

    private static DeliveryTypeView type(Activity delivery, DeliveryType.ID id) {
        // Looks through every DeliveryTypeView under the types layout in layout order and returns
        // the first whose id matches. The thrown error names the missing id.
        for (DeliveryTypeView type : find(delivery.findViewById(R.id.delivery_types_layout), DeliveryTypeView.class))
            if (type.get_delivery_type_id() == id) return type;
        throw new AssertionError("no type " + id);
    }

    /** Clicks a row and waits for the variant answer that follows it. */
    private void pick(View row) throws Exception {
        // The old answer is kept so the wait can tell a fresh answer from the one already there.
        // It compares by reference, so an equal but new response still counts. No new answer
        // within 10 s fails the test.
        DeliveryVariantResponse before = vm.variant_response;
        row.performClick();
        assertTrue(waitFor(() -> vm.variant_response != null && vm.variant_response != before, 10000));
    }

    @SuppressWarnings("unchecked")
    private static void fill(Activity delivery, DeliveryFieldRequestable.Destiny destiny, Object value) {
        // Sets the first requestable field with the given destiny through an unchecked cast.
        // Callers pass Strings for names and phone and true for the policy check.
        for (DeliveryFieldRequestable<?> f : find(delivery.findViewById(R.id.delivery_fields_layout), DeliveryFieldRequestable.class))
            if (f.destiny == destiny) {
                ((DeliveryFieldRequestable<Object>) f).set_value(value);
                return;
            }
        throw new AssertionError("no field " + destiny);
    }

    private static void recipient(Activity delivery, boolean with_policy) {
        // Fills last name, first name and phone. with_policy is false only in the Yandex express
        // test, where the policy check is not filled.
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_LAST_NAME, "Иванова");
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_FIRST_NAME, "Мария");
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_PHONE, "+79165551234");
        if (with_policy) fill(delivery, DeliveryFieldRequestable.Destiny.CHECK_PRIVATE_POLICY, true);
    }

    private static DeliveryPaymentView card(Activity delivery) {
        // Returns the first payment row whose type is a card. The gate test casts this row to
        // DeliveryPaymentCardView.
        for (DeliveryPaymentView p : find(payments(delivery), DeliveryPaymentView.class))
            if (p.payment_type.is_card()) return p;
        throw new AssertionError("no card payment");
    }

    /** Waits for the screen's own field check (debounced) to pass, then presses validate. */
    private static void validate(Activity delivery) throws Exception {
        // The screen debounces its own field check, so 700 ms of looper time pass first. The
        // hidden validate message within 3 s is then taken as the fields passing, and the button
        // is pressed.
        settle(700);
        TextView message = delivery.findViewById(R.id.delivery_validate_message);
        assertTrue("fields pass: " + message.getText(), waitFor(() -> message.getVisibility() == View.GONE, 3000));
        delivery.findViewById(R.id.delivery_validate_button).performClick();
    }

    /** Validates, expecting the stand-in's refusal on the screen. */
    private void refused(Activity delivery, String expected) throws Exception {
        validate(delivery);
        TextView message = delivery.findViewById(R.id.delivery_validate_message);
        // On a timeout the failure text carries the shown message, the backend's requests,
        // validate_response and the latest toast. The wait needs the message to equal expected
        // exactly.
        assertTrue(message.getText().toString() + backend.requests + vm.validate_response + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), waitFor(() -> expected.equals(message.getText().toString()), 10000));
        assertEquals(View.VISIBLE, message.getVisibility());
        // A null validate_response means the refusal did not also count as a pass.
        assertNull(vm.validate_response);
    }

    /** Validates, confirms with the public offer and waits for the order; the address it was made for. */
    private String order(DeliveryActivity2 delivery) throws Exception {
        validate(delivery);
        // After validation the checkout must start the confirmation screen. That intent is then
        // started as a real activity.
        Intent confirm_intent = next_started(delivery);
        assertEquals(DeliveryConfirmationActivity.class.getName(), confirm_intent.getComponent().getClassName());
        DeliveryConfirmationActivity confirm = start(confirm_intent);
        ((CompoundButton) confirm.findViewById(R.id.public_offer_check)).setChecked(true);
        // The public offer is checked first. The order button is then pressed and the test waits
        // up to 10 s for create_response; the address returned is the one the order was made for.
        confirm.findViewById(R.id.checkout_order_button).performClick();
        assertTrue(waitFor(() -> vm.create_response != null, 10000));
        return vm.create_response.data.delivery.delivery_address;
    }

    @Test
    public void postamatChosenOnMapIsOrdered() throws Exception {
        DeliveryActivity2 delivery = checkout();
        pick(type(delivery, DeliveryType.ID.TO_POSTAMAT));
        recipient(delivery, true);
        card(delivery).setChecked(true);

        // the map is handed the city's postamats, the one without coordinates too
        delivery.findViewById(R.id.delivery_map_button).performClick();
        Intent map = next_started(delivery);
        assertEquals(DeliveryMapActivity.class.getName(), map.getComponent().getClassName());
        // The extra is an array of Postamat. There are three: the first has id 501 and the third
        // has a null latitude, showing the list is handed over whole.
        CityPostResponse.Postamat[] postamats = (CityPostResponse.Postamat[]) map.getSerializableExtra(DeliveryMapActivity.POSTAMATS_TAG);
        assertEquals(3, postamats.length);
        assertEquals(501, (int) postamats[0].id);
        assertNull(postamats[2].latitude);

        // a postamat of another city (a stale map) is refused by the stand-in
        vm.map_subject.onNext(new CityPostResponse.Postamat(601, "Санкт-Петербург, Невский проспект, 100, постамат", 59.9317, 30.3556));
        refused(delivery, "Постамат 601 не найден в городе Москва.");

        // The second postamat from the map's own list is pushed as the map would return it. Its
        // address must appear on screen before ordering.
        vm.map_subject.onNext(postamats[1]);
        assertTrue(waitFor(() -> texts(delivery).contains("Москва, ул. Арбат, 24, постамат в ТЦ"), 3000));
        assertEquals("Москва, ул. Арбат, 24, постамат в ТЦ", order(delivery));
    }

    @Test
    public void pickUpPointChosenOnMapIsOrdered() throws Exception {
        DeliveryActivity2 delivery = checkout();
        // A plain click instead of pick: the field loads the offices for the cart on its own, and
        // the test waits until it is not empty.
        type(delivery, DeliveryType.ID.PICK_UP_POINT).performClick();
        DeliveryFieldPickUpPoint field = find(delivery.findViewById(R.id.delivery_fields_layout), DeliveryFieldPickUpPoint.class).get(0);
        assertTrue("offices for the cart", waitFor(() -> !field.isEmpty(), 10000));
        recipient(delivery, true);

        // the field hands the map the offices with their types
        field.findViewById(R.id.delivery_map_button).performClick();
        Intent map = next_started(delivery);
        assertEquals(DeliveryMapActivity.class.getName(), map.getComponent().getClassName());
        // The offices travel to the map as one DeliveryOffices object. Their type titles come from
        // getType with the office's type number, as shown for the first office, 7001.
        DeliveryOffices offices = (DeliveryOffices) map.getSerializableExtra(DeliveryMapActivity.DELIVERY_OFFICES_TAG);
        assertEquals(3, offices.offices.size());
        DeliveryOffices.Office petrovka = offices.offices.get(0);
        assertEquals(7001, petrovka.id);
        assertEquals("Пункт выдачи «Склад-Экспресс»", offices.getType(petrovka.type).title);

        // the details the map would hand back with a tapped office (setup: the map can't run here)
        Map<Long, DeliveryOfficeDetailsResponse.Details> details = app().getNlApi().getDeliveryOfficeDetails("7001,7002,9999").execute().body().details;

        // an office of another city is refused when the type is posted with it, and the choice is dropped
        vm.map_subject.onNext(new DeliveryOffices.OfficeEx(new DeliveryOffices.Office(7101, 59.9343, 30.3351, 1), offices.getType(1), null));
        assertTrue(waitFor(() -> texts(delivery).contains("Ошибка, выберите другой пункт выдачи заказов"), 10000));
        assertEquals("Пункт выдачи заказов 7101 не найден в городе Москва.", vm.delivery_types_error_response.get_delivery_type_message());
        assertNull(field.get_value());

        // The Runnable overload of pick: pushing office 7001 with its details must bring a new
        // variant answer. After that the office's name shows and a POST under delivery-offices was
        // made.
        pick(() -> vm.map_subject.onNext(new DeliveryOffices.OfficeEx(petrovka, offices.getType(petrovka.type), details.get(7001L))));
        assertTrue(texts(delivery).contains("Склад-Экспресс на Петровке"));
        assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("POST www.shop.example /api/catalog3/v1/delivery-offices/")));
        card(delivery).setChecked(true);
        assertEquals("Москва, ул. Петровка, 15", order(delivery));
    }

    /** Runs the action and waits for the variant answer that follows it. */
    private void pick(Runnable action) throws Exception {
        DeliveryVariantResponse before = vm.variant_response;
        action.run();
        assertTrue(waitFor(() -> vm.variant_response != null && vm.variant_response != before, 10000));
    }

    @Test
    public void yandexExpressToPointOnMapIsOrdered() throws Exception {
        DeliveryActivity2 delivery = checkout();
        pick(type(delivery, DeliveryType.ID.YANDEX_1));
        recipient(delivery, false);
        card(delivery).setChecked(true);

        // a house outside the city's zone is refused
        vm.map_yandex_subject.onNext(new MapYandexActivity.YandexPoint(59.93, 30.36, "Невский проспект", "100"));
        refused(delivery, "Адрес вне зоны доставки Яндекса в городе Москва.");

        // the house and the flat typed in the field go with the point
        vm.map_yandex_subject.onNext(new MapYandexActivity.YandexPoint(55.7577, 37.6136, "ул. Тверская", "7"));
        // Lets the main looper hand the point to the screen before the flat is typed into
        // flat_view.
        settle(100);
        ((EditText) delivery.findViewById(R.id.flat_view)).setText("12");
        // The ordered address joins country, city, street, house and the typed flat.
        assertEquals("Россия, Москва, ул. Тверская, д. 7, кв. 12", order(delivery));
    }

    @Test
    public void cardGateOfCountryAndItsRequiredFieldAreChecked() throws Exception {
        DeliveryActivity2 delivery = checkout();
        // The cast holds because the card row in this checkout is a DeliveryPaymentCardView.
        // Checking it shows both gate labels.
        DeliveryPaymentCardView card = (DeliveryPaymentCardView) card(delivery);
        card.setChecked(true);
        List<String> shown = texts(delivery);
        assertTrue(shown.toString(), shown.contains("Картой российского банка") && shown.contains("Картой иностранного банка"));

        // the foreign card's gate asks for the cardholder; the name is required, the email is not
        RadioButton foreign = find(card.findViewById(R.id.gates_layout), RadioButton.class).get(1);
        foreign.setChecked(true);
        List<EditText> cardholder = find(card.findViewById(R.id.cardholder_layout), EditText.class);
        assertEquals(2, cardholder.size());
        // With both fields empty, validation is refused on the name alone.
        refused(delivery, "Заполните поле «Имя и фамилия владельца карты»");

        // Only the name is filled and the email stays empty. Validation then passes, a
        // validate_response arrives and the confirmation screen is started.
        cardholder.get(0).setText("Maria Ivanova");
        validate(delivery);
        assertTrue(waitFor(() -> vm.validate_response != null, 10000));
        assertEquals(DeliveryConfirmationActivity.class.getName(), next_started(delivery).getComponent().getClassName());
    }
}
