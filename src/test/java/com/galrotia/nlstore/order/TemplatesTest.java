/*
 * Exercises the signed-in client's delivery templates against a ShopBackend, with a cart of one
 * product. The first test saves a template from the checkout with store row 1, switches the form
 * to row 0, opens the templates screen, picks the template and hands its result back. The checkout
 * then returns to the saved store and asks for a new variant. The second test saves a template
 * through TemplatesVM2 directly, deletes it on the templates screen and checks the empty hint and
 * the DELETE request. pick_store and list hold the waits that both tests share.
 */
package com.galrotia.nlstore.order;

import static com.galrotia.nlstore.order.OrderFlow.app;
import static com.galrotia.nlstore.order.OrderFlow.cart_with;
import static com.galrotia.nlstore.order.OrderFlow.catalog;
import static com.galrotia.nlstore.order.OrderFlow.find;
import static com.galrotia.nlstore.order.OrderFlow.next_started;
import static com.galrotia.nlstore.order.OrderFlow.returning_user;
import static com.galrotia.nlstore.order.OrderFlow.sign_in_client;
import static com.galrotia.nlstore.order.OrderFlow.start;
import static com.galrotia.nlstore.order.OrderFlow.texts;
import static com.galrotia.nlstore.order.OrderFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;
import com.galrotia.nlstore.module.delivery2.templates.TemplateForm;
import com.galrotia.nlstore.module.delivery2.templates.TemplatesVM2;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.DeliveryActivity2;
import com.galrotia.nlstore.ui.activity.DeliveryTemplatesActivity;
import com.galrotia.nlstore.ui.view.DeliveryFieldStore;
import com.galrotia.nlstore.ui.view.DeliverySaveTemplateButton;
import com.galrotia.nlstore.ui.view.DeliveryTypeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Delivery templates of the signed-in client: saved from checkout, listed, picked, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class TemplatesTest {

    /**
     * Its requests list is matched exactly against the template calls made.
     */
    private ShopBackend backend;
    /**
     * The app's DeliveryVM2 with the synced cart. Its variant_response tells when the form has
     * been answered.
     */
    private DeliveryVM2 vm;

    @Before
    public void start_backend() throws Exception {
        // Backend, returning user, catalog, sign-in, then a cart of product 1001, quantity 1, in
        // that order.
        backend = ShopBackend.start();
        returning_user();
        catalog();
        sign_in_client();
        vm = cart_with(1001, 1);
    }

    @After
    public void stop_backend() {
        backend.close();
    }

    private void pick_store(DeliveryFieldStore stores, int row) throws Exception {
        // The old answer is compared by reference, so only a new variant answer within 10 s ends
        // the wait.
        DeliveryVariantResponse before = vm.variant_response;
        find(stores, DeliveryTypeView.class).get(row).performClick();
        assertTrue(waitFor(() -> vm.variant_response != null && vm.variant_response != before, 10000));
    }

    private static RecyclerView list(Activity templates) throws Exception {
        RecyclerView list = templates.findViewById(R.id.list_view);
        // Waits for either the empty hint or a non-empty adapter. The result is ignored, so
        // callers assert the count themselves.
        waitFor(() -> templates.findViewById(R.id.empty_hint_view).getVisibility() == View.VISIBLE
                || list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        return list;
    }

    /** Save on checkout, then the template from the list puts its office back into the form. */
    @Test
    public void savedTemplateIsListedAndFillsCheckout() throws Exception {
        DeliveryActivity2 delivery = start(DeliveryActivity2.class);
        assertTrue(waitFor(() -> vm.variant_response != null, 10000));
        View fields = delivery.findViewById(R.id.delivery_fields_layout);
        DeliveryFieldStore stores = find(fields, DeliveryFieldStore.class).get(0);
        // Store row 1 is chosen before saving, so the template holds that store.
        pick_store(stores, 1);

        ShadowToast.reset();
        find(fields, DeliverySaveTemplateButton.class).get(0).performClick();
        // The save is judged by the toast text and by an exact POST to the template path.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(delivery.getString(R.string.delivery_templates_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.contains("POST www.shop.example /api/catalog3/v1/template/"));

        // Switching to row 0 makes the later restore visible as a change of the store value.
        pick_store(stores, 0);
        assertEquals("msk-tverskaya", stores.get_value());
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.delivery_templates_button).getVisibility());
        delivery.findViewById(R.id.delivery_templates_button).performClick();
        Intent templates_intent = next_started(delivery);
        // The templates screen is started from the intent the checkout launched, so the result can
        // be handed back against the same intent.
        DeliveryTemplatesActivity templates = start(templates_intent);
        RecyclerView list = list(templates);
        assertEquals(1, list.getAdapter().getItemCount());
        List<String> shown = texts(templates);
        assertTrue(shown.toString(), shown.toString().contains("Адрес доставки: Москва, Ленинский проспект, 45"));

        // Tapping the row's layout finishes the templates screen with RESULT_OK.
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        assertTrue(templates.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
        DeliveryVariantResponse before = vm.variant_response;
        // The two activities were built separately, so the result is handed back by hand. The
        // store value changes at once, and a new variant answer follows.
        shadowOf(delivery).receiveResult(templates_intent, Activity.RESULT_OK, shadowOf(templates).getResultIntent());
        assertEquals("msk-leninsky", stores.get_value());
        assertTrue(waitFor(() -> vm.variant_response != null && vm.variant_response != before, 10000));
    }

    /** Deleting the only template leaves an empty list with its hint. */
    @Test
    public void deletedTemplateLeavesTheList() throws Exception {
        // saved the way the checkout's save button does it
        TemplatesVM2 templatesVM = app().getTemplatesVM();
        // The view model's city and the form's city are both 1878, with delivery type 1 and one
        // store.
        templatesVM.set_city(1878);
        boolean[] saved = new boolean[1];
        // Subscribed before posting. The flag is or-ed in, so it stays set once a RESULT_ADD event
        // arrives.
        templatesVM.observable.subscribe(event -> saved[0] |= event.first == TemplatesVM2.Event.RESULT_ADD);
        TemplateForm form = new TemplateForm();
        form.city = 1878;
        form.delivery_type = 1;
        form.store = "msk-tverskaya";
        templatesVM.post_template(form);
        assertTrue(waitFor(() -> saved[0], 5000));

        DeliveryTemplatesActivity templates = start(DeliveryTemplatesActivity.class);
        RecyclerView list = list(templates);
        assertEquals(1, list.getAdapter().getItemCount());
        // The layout pass creates the row view that holds the delete button.
        texts(templates);
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();

        View hint = templates.findViewById(R.id.empty_hint_view);
        assertTrue(waitFor(() -> hint.getVisibility() == View.VISIBLE, 10000));
        // The backend gives the only saved template id 1, so the DELETE goes to that path exactly.
        assertTrue(backend.requests.contains("DELETE www.shop.example /api/catalog3/v1/template/1/"));
        // After the delete the list is either unset or empty; both count as the template being
        // gone.
        assertTrue("the deleted template is still listed", list.getAdapter() == null || list.getAdapter().getItemCount() == 0);
    }
}
