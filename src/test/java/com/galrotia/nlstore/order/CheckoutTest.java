/*
 * Walks checkout as a signed-in client from the cart through DeliveryActivity2 and
 * DeliveryConfirmationActivity to the order history, and checks how the server's validation errors
 * appear on the checkout screen. Each test assigns vm from cart_with before calling any helper,
 * since the helpers and their wait conditions read that field. checkout and await_payments wait
 * until a variant answer exists and payment views are drawn; pick waits for a fresh variant answer
 * after a row click; fill, pay_on_delivery and validate act on the checkout views as the user
 * would. One test swaps Rx's computation scheduler for a TestScheduler, and teardown resets the Rx
 * plugins so that swap never carries over to another test.
 */
package com.galrotia.nlstore.order;

import static com.galrotia.nlstore.order.OrderFlow.app;
import static com.galrotia.nlstore.order.OrderFlow.cart_with;
import static com.galrotia.nlstore.order.OrderFlow.catalog;
import static com.galrotia.nlstore.order.OrderFlow.find;
import static com.galrotia.nlstore.order.OrderFlow.next_started;
import static com.galrotia.nlstore.order.OrderFlow.open_cart;
import static com.galrotia.nlstore.order.OrderFlow.returning_user;
import static com.galrotia.nlstore.order.OrderFlow.sign_in_client;
import static com.galrotia.nlstore.order.OrderFlow.start;
import static com.galrotia.nlstore.order.OrderFlow.texts;
import static com.galrotia.nlstore.order.OrderFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryType;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.galrotia.nlstore.ui.activity.DeliveryActivity2;
import com.galrotia.nlstore.ui.activity.DeliveryConfirmationActivity;
import com.galrotia.nlstore.ui.activity.HistoryDetailsActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.OrderResultActivity;
import com.galrotia.nlstore.ui.fragment.HistoryFragment;
import com.galrotia.nlstore.ui.view.DeliveryFieldRequestable;
import com.galrotia.nlstore.ui.view.DeliveryFieldStore;
import com.galrotia.nlstore.ui.view.DeliveryPaymentPODView;
import com.galrotia.nlstore.ui.view.DeliveryPaymentView;
import com.galrotia.nlstore.ui.view.DeliveryTypeView;
import com.galrotia.nlstore.utils.StringUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Checkout as the client: DeliveryActivity2 (city, type, variant, payment, validate-order), then
 * DeliveryConfirmationActivity (create-order), then the order in the history; and the server's
 * validation errors shown on the checkout screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class CheckoutTest {

    private ShopBackend backend;
    /**
     * Set by each test from cart_with; the helpers' wait conditions read it, so a helper called
     * before the assignment fails on null.
     */
    private DeliveryVM2 vm;

    @Before
    public void start_backend() throws Exception {
        backend = ShopBackend.start();
        returning_user();
        catalog();
        // The client signs in last, after the returning user and the catalog are in place.
        sign_in_client();
    }

    @After
    public void stop_backend() {
        // Undoes the computation scheduler handler that one test installs; the handler is global
        // to RxJava and would otherwise hold later tests on a stopped clock.
        RxJavaPlugins.reset();
        backend.close();
    }

    /** Opens checkout for the current city and waits until the first type's variant has its payments. */
    private DeliveryActivity2 checkout() throws Exception {
        // Checkout is started directly, without going through the cart screen.
        return await_payments(start(DeliveryActivity2.class));
    }

    private DeliveryActivity2 await_payments(DeliveryActivity2 delivery) throws Exception {
        // Both must hold within 10 s: a variant answer exists and the payment layout has at least
        // one view.
        assertTrue("payments offered", waitFor(() -> vm.variant_response != null
                && payments(delivery).getChildCount() > 0, 10000));
        return delivery;
    }

    private static ViewGroup payments(Activity delivery) {
        return delivery.findViewById(R.id.delivery_payment_layout);
    }

    /** Picks a row as the user does and waits for the variant answer that follows it. */
    private void pick(View row) throws Exception {
        // The old answer is kept so the wait needs a different object, not just a non-null one.
        DeliveryVariantResponse before = vm.variant_response;
        row.performClick();
        assertTrue(waitFor(() -> vm.variant_response != null && vm.variant_response != before, 10000));
    }

    /** Payment on delivery for the whole sum, with its agreement ticked. */
    private static void pay_on_delivery(Activity delivery) {
        // The first payment-on-delivery view; its agreement is ticked before the view itself is
        // checked.
        DeliveryPaymentPODView pod = find(payments(delivery), DeliveryPaymentPODView.class).get(0);
        ((CompoundButton) pod.findViewById(R.id.pod_agreement_checkbox)).setChecked(true);
        pod.setChecked(true);
    }

    /** Waits for the screen's own check of the fields to pass, then presses the validate button. */
    private static void validate(Activity delivery) throws Exception {
        TextView message = delivery.findViewById(R.id.delivery_validate_message);
        // GONE means the screen's own field check passed; a failure shows the message text it
        // left.
        assertTrue("fields pass: " + message.getText(), waitFor(() -> message.getVisibility() == View.GONE, 3000));
        delivery.findViewById(R.id.delivery_validate_button).performClick();
    }

    /** Types a value into the shown field of that destiny. */
    @SuppressWarnings("unchecked")
    private static void fill(Activity delivery, DeliveryFieldRequestable.Destiny destiny, Object value) {
        // Fields are matched by destiny; the first shown match is set and the search stops. The
        // cast to Object lets one helper pass a String, a Boolean or a HashMap.
        for (DeliveryFieldRequestable<?> f : find(delivery.findViewById(R.id.delivery_fields_layout), DeliveryFieldRequestable.class))
            if (f.destiny == destiny) {
                ((DeliveryFieldRequestable<Object>) f).set_value(value);
                return;
            }
        // Reached only when no shown field has that destiny.
        throw new AssertionError("no field " + destiny);
    }

    @Test
    public void clientOrdersToOfficeAndFindsOrderInHistory() throws Exception {
        vm = cart_with(1001, 2);
        CartActivity cart = open_cart(vm, backend);
        cart.findViewById(R.id.checkout_button).performClick();
        Intent checkout = next_started(cart);
        assertEquals(DeliveryActivity2.class.getName(), checkout.getComponent().getClassName());
        DeliveryActivity2 delivery = await_payments(start(checkout));
        // Pick-up at an office is the type chosen first.
        assertEquals(DeliveryType.ID.TO_OFFICE, vm.type_chosen().id);
        pay_on_delivery(delivery);
        validate(delivery);

        Intent confirm_intent = next_started(delivery);
        assertEquals(DeliveryConfirmationActivity.class.getName(), confirm_intent.getComponent().getClassName());
        DeliveryConfirmationActivity confirm = start(confirm_intent);
        String rub = confirm.getString(R.string.ru_sign);
        List<String> shown = texts(confirm);
        assertTrue(shown.toString(), shown.contains("Москва, ул. Тверская, 12"));
        assertTrue(shown.toString(), shown.contains("Оплата при получении"));
        // 2 x 2190 less the client's 5 % club discount, pick-up free
        assertTrue(shown.toString(), shown.contains(StringUtils.formatDecimal(4161f, rub)));

        // without the public offer accepted nothing is sent
        ShadowToast.reset();
        confirm.findViewById(R.id.checkout_order_button).performClick();
        assertEquals("Необходимо принять публичную оферту", ShadowToast.getTextOfLatestToast());
        // The whole request log is searched, so no create-order call of any kind was made.
        assertFalse(backend.requests.toString().contains("create-order"));

        ((CompoundButton) confirm.findViewById(R.id.public_offer_check)).setChecked(true);
        confirm.findViewById(R.id.checkout_order_button).performClick();
        Intent result = next_started(confirm);
        assertEquals(OrderResultActivity.class.getName(), result.getComponent().getClassName());
        // The order is sent with expect_deep_link=true in the query.
        assertTrue(backend.requests.contains("POST www.shop.example /api/catalog3/v1/create-order/?expect_deep_link=true"));
        // The id from the create answer is what the history rows and the documents must show.
        long order_id = vm.create_response.data.order.id;
        // A placed order empties the cart.
        assertEquals(0, vm.cart_positions());

        // the history screen lists the new order; tapping it opens its documents
        MainActivity main = start(new Intent(app(), MainActivity.class).putExtra(MainActivity.TAG_HISTORY, true));
        // Opened with TAG_HISTORY, MainActivity puts the history fragment into fragment_container.
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(history);
        RecyclerView list = history.requireView().findViewById(R.id.list_view);
        // Exactly one order in the list, the one just placed.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));
        assertTrue(backend.requests.contains("GET ng.shop.example /ru/api/store/my-orders/"));
        List<String> rows = texts(main);
        assertTrue(rows.toString(), rows.contains(String.valueOf(order_id)));
        assertTrue(rows.toString(), rows.contains("Новый"));

        // Tapping the only row starts the order's details; its documents carry "Заказ № " and the
        // id.
        list.getChildAt(0).performClick();
        Intent details = next_started(main);
        assertEquals(HistoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        List<String> docs = texts(start(details));
        assertTrue(docs.toString(), docs.contains("Заказ № " + order_id));
    }

    /**
     * "+" on a cart row and checkout at once: the cart's delayed sync (500 ms) answers while checkout
     * is under way, for the very cart the checkout requests carry. The delivery choice must survive it.
     * Rx time is held in a TestScheduler so that this order of events is certain.
     */
    @Test
    public void cartSyncAnsweringDuringCheckoutKeepsDeliveryChoice() throws Exception {
        vm = cart_with(1001, 1);
        // Rx computation work now runs on this scheduler and moves only when the test advances its
        // clock.
        TestScheduler rx_time = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> rx_time);
        CartActivity cart = start(CartActivity.class);
        // 600 ms is past the 500 ms delay, so the cart's first sync runs now.
        rx_time.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        assertTrue(waitFor(() -> !vm.cart_process(), 5000));
        texts(cart);
        // "+" makes the count 2 locally; its delayed sync waits until the clock is moved again.
        cart.findViewById(R.id.product_card_increment).performClick();
        cart.findViewById(R.id.checkout_button).performClick();
        DeliveryActivity2 delivery = await_payments(start(next_started(cart)));

        // The held sync now answers while checkout is already open.
        rx_time.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        // The server's cart now holds quantity 2.
        assertTrue(waitFor(() -> !vm.cart_process() && vm.cart_remote.extra.cart[0].quantity == 2, 5000));
        pay_on_delivery(delivery);
        // Another 600 ms lets any delayed work after the payment choice run before validation.
        rx_time.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        validate(delivery);
        assertTrue(waitFor(() -> vm.validate_response != null, 5000));
        // 2 x 2190 less 5 %
        assertEquals(4161f, vm.validate_response.data.order.payments[0].price, 0.001f);
    }

    /** The server's length rule for a field the screen only checks for presence comes back as a 400 and is shown. */
    @Test
    public void tooShortPostcodeRejectedByServerIsShown() throws Exception {
        vm = cart_with(1001, 1);
        DeliveryActivity2 delivery = checkout();
        DeliveryTypeView post = null;
        for (DeliveryTypeView type : find(delivery.findViewById(R.id.delivery_types_layout), DeliveryTypeView.class))
            if (type.get_delivery_type_id() == DeliveryType.ID.RUSSIA_POST) post = type;
        pick(post);

        HashMap<String, String> home = new HashMap<>();
        home.put("house", "7");
        // Four characters pass the screen's presence check but not the server's six-character
        // rule.
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_INDEX, "1234");
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_STREET, "Тверская");
        // The home field takes a map of its parts, here only the house "7".
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELDS_HOME, home);
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_LAST_NAME, "Иванова");
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_FIRST_NAME, "Мария");
        fill(delivery, DeliveryFieldRequestable.Destiny.FIELD_PHONE, "+79165551234");
        fill(delivery, DeliveryFieldRequestable.Destiny.CHECK_PRIVATE_POLICY, true);
        // no payment on delivery by post: the card pays it all
        DeliveryPaymentView card = find(payments(delivery), DeliveryPaymentView.class).get(0);
        // The first payment view by post must be a card payment.
        assertTrue(card.payment_type.is_card());
        card.setChecked(true);
        validate(delivery);

        TextView message = delivery.findViewById(R.id.delivery_validate_message);
        assertTrue(waitFor(() -> vm.validate_order_error_response != null, 10000));
        // The server's text replaces the screen's message and is made visible.
        assertEquals("Не менее 6 символов", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertNull(vm.validate_response);
        // No next screen was started and no validate answer kept.
        assertNull(shadowOf(delivery).getNextStartedActivity());
    }

    /** Cart errors come first and name the product, not its id. */
    @Test
    public void productMissingAtChosenOfficeIsNamedInError() throws Exception {
        vm = cart_with(1001, 1);
        DeliveryActivity2 delivery = checkout();
        // The first store field; its office rows are DeliveryTypeView children.
        DeliveryFieldStore stores = find(delivery.findViewById(R.id.delivery_fields_layout), DeliveryFieldStore.class).get(0);
        // the second office, Leninsky prospekt, lacks product 1001
        pick(find(stores, DeliveryTypeView.class).get(1));
        // The picked row sets the store value to "msk-leninsky".
        assertEquals("msk-leninsky", stores.get_value());
        pay_on_delivery(delivery);
        validate(delivery);

        TextView message = delivery.findViewById(R.id.delivery_validate_message);
        assertTrue(waitFor(() -> vm.validate_order_error_response != null, 10000));
        // Product name, a colon and the server's text, with no space between.
        assertEquals("Коктейль «Энерджи Диет» шоколад:Нет в наличии в этом офисе.", message.getText().toString());
        // The same text is also toasted.
        assertEquals(message.getText().toString(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(delivery).getNextStartedActivity());
    }
}
