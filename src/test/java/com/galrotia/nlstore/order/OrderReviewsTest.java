/*
 * Walks the order history's archive into an invoice's documents and leaves a service review and a
 * product review through their dialogs, signed in as the client, against a ShopBackend started for
 * each test. archive() opens MainActivity on the history and lists the archive tab. details() taps
 * a row and starts the activity that the tap launched. The first test checks which review buttons
 * show, sends both reviews, reopens the details and reads the kept review back through FeedbackVM.
 * The second calls FeedbackVM directly through get_order and post_order, which subscribe to the
 * VM's subjects, make the call and take the first answer.
 */
package com.galrotia.nlstore.order;

import static com.galrotia.nlstore.order.OrderFlow.app;
import static com.galrotia.nlstore.order.OrderFlow.catalog;
import static com.galrotia.nlstore.order.OrderFlow.find;
import static com.galrotia.nlstore.order.OrderFlow.next_started;
import static com.galrotia.nlstore.order.OrderFlow.returning_user;
import static com.galrotia.nlstore.order.OrderFlow.sign_in_client;
import static com.galrotia.nlstore.order.OrderFlow.start;
import static com.galrotia.nlstore.order.OrderFlow.texts;
import static com.galrotia.nlstore.order.OrderFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.feedback.FeedbackOrderRequest;
import com.galrotia.nlstore.module.history.feedback.FeedbackOrderResponse;
import com.galrotia.nlstore.module.history.feedback.FeedbackVM;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.HistoryDetailsActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.dialog.FeedbackProductDialog;
import com.galrotia.nlstore.ui.dialog.FeedbackServiceDialog;
import com.galrotia.nlstore.ui.fragment.HistoryFragment;
import com.galrotia.nlstore.ui.view.DocumentHistoryProductView;
import com.galrotia.nlstore.ui.view.DocumentHistoryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Order reviews from the history (the archive's invoice, its documents, the service and product review dialogs),
 * against the stand-in, as the client of users.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class OrderReviewsTest {

    /**
     * Started fresh for each test and closed after it.
     */
    private ShopBackend backend;

    @Before
    public void start_backend() throws Exception {
        // Same order as the other order tests: backend, returning user, catalog, then sign-in.
        // There is no cart, as reviews need none.
        backend = ShopBackend.start();
        returning_user();
        catalog();
        sign_in_client();
    }

    @After
    public void stop_backend() {
        backend.close();
    }

    /** The history's archive tab, listed. */
    private static MainActivity archive() throws Exception {
        // The TAG_HISTORY extra opens the main screen on the history. The fragment in
        // fragment_container is expected to be a HistoryFragment.
        MainActivity main = start(new Intent(app(), MainActivity.class).putExtra(MainActivity.TAG_HISTORY, true));
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        history.requireView().findViewById(R.id.archive_tab_button).performClick();
        RecyclerView list = history.requireView().findViewById(R.id.list_view);
        // The archive lists exactly two rows; any other count fails after 10 s.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000));
        return main;
    }

    /** The documents of the archive's row (0: invoice 5590042, 1: invoice 5590001), opened as a tap does. */
    private static HistoryDetailsActivity details(MainActivity main, int row) throws Exception {
        // The layout pass gives the RecyclerView its row views, so that getChildAt(row) can find
        // one.
        texts(main);
        RecyclerView list = main.findViewById(R.id.list_view);
        list.getChildAt(row).performClick();
        // Starts the details screen from the intent the row's click launched.
        return start(next_started(main));
    }

    /** The document's own review button (its product rows have theirs under the same id). */
    private static View service_button(DocumentHistoryView doc) {
        // Every view with the review_button id is tried. Its parents are walked up until either
        // the document or a product row is reached, and the first one whose chain reaches the
        // document directly is returned.
        for (View v : find(doc, View.class)) {
            if (v.getId() != R.id.review_button) continue;
            View up = (View) v.getParent();
            while (up != doc && !(up instanceof DocumentHistoryProductView)) up = (View) up.getParent();
            if (up == doc) return v;
        }
        throw new AssertionError("no review button");
    }

    private static Dialog latest_dialog() {
        // Robolectric keeps the last dialog shown, which is the one a review button just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void clientReviewsServiceAndProductOfReceivedInvoice() throws Exception {
        MainActivity main = archive();
        // Row 1 is invoice 5590001. Its details hold two documents: the order first, then the
        // invoice.
        HistoryDetailsActivity details = details(main, 1);
        // the order, which can't be reviewed, then its invoice
        List<DocumentHistoryView> docs = find(details.getWindow().getDecorView(), DocumentHistoryView.class);
        assertEquals(2, docs.size());
        assertEquals("Накладная № 5590001", ((TextView) docs.get(1).findViewById(R.id.title_view)).getText().toString());
        // Neither the order nor any of its products offers a review button. Only the invoice's own
        // button is visible.
        assertEquals(View.GONE, service_button(docs.get(0)).getVisibility());
        List<DocumentHistoryProductView> order_products = find(docs.get(0), DocumentHistoryProductView.class);
        assertFalse(order_products.isEmpty());
        for (DocumentHistoryProductView p : order_products) assertEquals(View.GONE, p.findViewById(R.id.review_button).getVisibility());
        View service_button = service_button(docs.get(1));
        assertEquals(View.VISIBLE, service_button.getVisibility());

        // the service: two stars, a reason, a comment, and a call back asked for
        service_button.performClick();
        Dialog service = latest_dialog();
        assertTrue(service instanceof FeedbackServiceDialog);
        ViewGroup reasons = service.findViewById(R.id.reasons_layout);
        // The reasons load after the dialog opens. The wait needs all three reasons and the
        // progress frame hidden before anything is tapped.
        assertTrue(waitFor(() -> reasons.getChildCount() == 3 && service.findViewById(R.id.progress_frame).getVisibility() == View.GONE, 10000));
        ((ViewGroup) service.findViewById(R.id.stars_layout)).getChildAt(1).performClick();
        reasons.getChildAt(0).performClick();
        ((TextView) service.findViewById(R.id.comment_view)).setText("Курьер опоздал");
        ((CompoundButton) service.findViewById(R.id.contact_check)).setChecked(true);
        service.findViewById(R.id.send_button).performClick();
        // Sending closes the dialog, and the invoice's service button is hidden afterwards.
        assertTrue(waitFor(() -> !service.isShowing(), 10000));
        assertEquals(View.GONE, service_button.getVisibility());

        // a product of the invoice: five stars
        DocumentHistoryProductView product = find(docs.get(1), DocumentHistoryProductView.class).get(0);
        View product_button = product.findViewById(R.id.review_button);
        // The product's button may show only after the service review, so the test waits for it to
        // become visible.
        assertTrue(waitFor(() -> product_button.getVisibility() == View.VISIBLE, 10000));
        product_button.performClick();
        Dialog product_dialog = latest_dialog();
        assertTrue(product_dialog instanceof FeedbackProductDialog);
        assertTrue(waitFor(() -> ((ViewGroup) product_dialog.findViewById(R.id.reasons_layout)).getChildCount() == 3, 10000));
        ((ViewGroup) product_dialog.findViewById(R.id.stars_layout)).getChildAt(4).performClick();
        product_dialog.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> !product_dialog.isShowing(), 10000));
        assertEquals(View.GONE, product_button.getVisibility());
        // The first details screen is finished before the row is opened again, so the second one
        // loads anew.
        details.finish();

        // opened again, the invoice shows both reviews left: no review buttons
        HistoryDetailsActivity again = details(main, 1);
        DocumentHistoryView invoice = find(again.getWindow().getDecorView(), DocumentHistoryView.class).get(1);
        assertEquals(View.GONE, service_button(invoice).getVisibility());
        View product_again = find(invoice, DocumentHistoryProductView.class).get(0).findViewById(R.id.review_button);
        assertTrue(waitFor(() -> product_again.getVisibility() == View.GONE, 10000));
        // Reads the kept review back: it carries the invoice number and the call-back flag set by
        // contact_check.
        FeedbackOrderResponse left = get_order(app().getFeedbackVM(), 5590001);
        assertEquals(5590001, left.data.invoice);
        assertTrue(left.data.contact);
    }

    @Test
    public void reviewRefusedWithoutRating() throws Exception {
        MainActivity main = archive();
        FeedbackVM vm = app().getFeedbackVM();

        // no rating: refused, the screen says so, nothing is kept
        ShadowToast.reset();
        // Rating 0 with only a comment. The answer is null and the toast reads the error text.
        assertNull(post_order(vm, 5590042, new FeedbackOrderRequest(0, null, "без оценки", null, null)));
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        // Reading the same invoice back gives null data, so the refused review was not kept.
        assertNull(get_order(vm, 5590042).data);

    }

    // FeedbackVM's calls, each awaited on its subject

    private static FeedbackOrderResponse get_order(FeedbackVM vm, long invoice) throws Exception {
        List<Pair<Long, FeedbackOrderResponse>> got = new ArrayList<>();
        // The subscription is made before the call so the answer cannot be missed. Only the first
        // pair is taken, whichever invoice it is for.
        var d = vm.order_get_subject.subscribe(got::add);
        vm.getOrderFeedback(invoice);
        assertTrue(waitFor(() -> !got.isEmpty(), 10000));
        d.dispose();
        // Each pair holds the invoice and its response; the response is the second member.
        return got.get(0).second;
    }

    private static FeedbackOrderResponse post_order(FeedbackVM vm, long invoice, FeedbackOrderRequest request) throws Exception {
        List<Pair<Long, FeedbackOrderResponse>> got = new ArrayList<>();
        // Same pattern as get_order, on the post subject.
        var d = vm.order_post_subject.subscribe(got::add);
        vm.postOrderFeedback(invoice, request);
        assertTrue(waitFor(() -> !got.isEmpty(), 10000));
        d.dispose();
        return got.get(0).second;
    }
}
