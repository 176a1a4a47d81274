/*
 * Checks ProductActivity as the catalog opens it: title, price, PV and the buy button's label and
 * effect for products that are in stock, out of stock or on transfer in Moscow, plus switching
 * between the variants of a group. Each test gets a fresh ShopBackend and waits until the catalog
 * and the city's availability have loaded. Cart effects are read from DeliveryVM2.cart_quantity
 * after settle, and navigation from the intents Robolectric records.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.products.ProductGroup;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.utils.StringUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The product screen as the catalog opens it: the stand-in's title, price and PV, and the buy button's
 * states for the city's availability (Moscow, the default city).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductScreenTest {

    /**
     * Started before the catalog loads and closed after each test.
     */
    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        loadCatalog();
        // The availability of the city arrives after the catalog (the stand-in's 3002 is out of stock in Moscow).
        assertTrue(waitFor(() -> {
            ProductEx p = app().getCatalogVM().getProductById(3002);
            return p != null && p.available != null;
        }, 8000));
    }

    @After
    public void stop() {
        backend.close();
    }

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(ProductActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The intent ProductActivity.start makes for a catalog product (as the catalog lists and the cart do). */
    private static Intent intent(int product_id) {
        return new Intent(app(), ProductActivity.class).putExtra("product_obj", app().getCatalogVM().getProductById(product_id));
    }

    private static ProductActivity open(Intent intent) {
        // settle after setup lets the activity's posted work finish before the test reads its
        // views.
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void productOpenedFromItsCategoryShowsItsDataAndGoesToCart() {
        // The two flavours of the shake are one group row in their category; the row opens its first product.
        Category food = app().getCatalogVM().getCategoryById(10);
        // The category is passed under "category_object", the extra CategoryActivity reads.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app(), CategoryActivity.class).putExtra("category_object", food)).setup().get();
        RecyclerView list = category.findViewById(R.id.list_view);
        // One-element arrays let the lambda store its results, since it can only capture
        // effectively final locals.
        View[] row = new View[1];
        ProductGroup[] group = new ProductGroup[1];
        assertTrue("the shake's row in its category", waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only group rows carry a ProductGroup under this tag, so other rows are skipped
                // by the instanceof check.
                Object tag = list.getChildAt(i).getTag(R.string.category_list_adapter_position_tag);
                // Integer division by 10 picks ids 1000 to 1009. For example, 1001 / 10 = 100 and
                // 1002 / 10 = 100 match, while 2001 / 10 = 200 does not. The loop keeps the last
                // matching row.
                if (tag instanceof ProductGroup && ((ProductGroup) tag).products.get(0).product.id / 10 == 100) {
                    row[0] = list.getChildAt(i);
                    group[0] = (ProductGroup) tag;
                }
            }
            return row[0] != null;
        }, 3000));
        row[0].performClick();
        settle();
        Intent opened = shadowOf(category).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        // Which shake comes first in the group is read from the group, not assumed, so the
        // expected title below is chosen by id.
        int id = group[0].products.get(0).product.id;
        assertEquals(id, ((ProductEx) opened.getSerializableExtra("product_obj")).product.id);

        ProductActivity product = open(opened);
        String title = id == 1001 ? "Коктейль «Энерджи Диет» шоколад" : "Коктейль «Энерджи Диет» ваниль";
        assertEquals(title, text(product, R.id.screen_title));
        assertEquals(title, text(product, R.id.product_card_name));
        // The expected price uses the app's own formatter and the ruble sign string, so only the
        // value 2190 is under test, not the formatting.
        assertEquals(StringUtils.formatDecimal(2190f, product.getString(R.string.ru_sign)), text(product, R.id.product_card_price));
        assertEquals(StringUtils.formatDecimal(12.5f, "PV"), text(product, R.id.product_card_pv));
        assertEquals(product.getString(R.string.to_cart_button_norm), text(product, R.id.product_card_button));

        // The first tap puts one in the cart; the button then leads to the cart.
        DeliveryVM2 cart = app().getDeliveryVM2();
        product.findViewById(R.id.product_card_button).performClick();
        settle();
        // The first tap adds one unit, switches the button to its buy label and starts no
        // activity.
        assertEquals(1, cart.cart_quantity(id));
        assertEquals("1", text(product, R.id.product_card_amount));
        assertEquals(product.getString(R.string.to_cart_button_buy), text(product, R.id.product_card_button));
        assertNull(shadowOf(product).getNextStartedActivity());

        product.findViewById(R.id.product_card_button).performClick();
        settle();
        // The second tap opens the cart without changing the quantity.
        assertEquals(1, cart.cart_quantity(id));
        assertEquals(CartActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());

        product.findViewById(R.id.product_card_increment).performClick();
        settle();
        // The increment control still adds one more: 1 becomes 2.
        assertEquals(2, cart.cart_quantity(id));
    }

    @Test
    public void productOutOfStockInTheCityCannotBeBought() {
        // 3002 is out of stock in Moscow.
        ProductActivity product = open(intent(3002));
        assertEquals("Крем для рук с маслом ши, 75 мл", text(product, R.id.screen_title));
        assertEquals(product.getString(R.string.to_cart_button_out), text(product, R.id.product_card_button));
        assertEquals("Нет в наличии", text(product, R.id.product_card_message));

        // Both the button and the increment are tried; neither changes the cart or starts an
        // activity.
        product.findViewById(R.id.product_card_button).performClick();
        product.findViewById(R.id.product_card_increment).performClick();
        settle();
        assertEquals(0, app().getDeliveryVM2().cart_quantity(3002));
        assertNull(shadowOf(product).getNextStartedActivity());
    }

    @Test
    public void productOnTransferIsBoughtUnderItsOwnLabel() {
        // 1004 is on transfer; it has its own label and message but can still be bought.
        ProductActivity product = open(intent(1004));
        assertEquals(product.getString(R.string.to_cart_button_transfer), text(product, R.id.product_card_button));
        assertEquals("Ожидается поступление", text(product, R.id.product_card_message));

        product.findViewById(R.id.product_card_button).performClick();
        settle();
        assertEquals(1, app().getDeliveryVM2().cart_quantity(1004));
        // Once it is in the cart, the button switches to the same buy label as a product in stock.
        assertEquals(product.getString(R.string.to_cart_button_buy), text(product, R.id.product_card_button));
    }

    @Test
    public void choosingAnotherVariantOfTheGroupShowsThatProduct() {
        ProductActivity product = open(intent(1001));
        assertEquals(View.VISIBLE, product.findViewById(R.id.group_button).getVisibility());
        Spinner variants = product.findViewById(R.id.group_spinner);
        // Group 1 has two variants, the chocolate and vanilla shakes.
        assertEquals(2, variants.getCount());
        int vanilla = -1;
        // The vanilla index is found by id in the group's product list, which the test takes to be
        // in the spinner's order.
        List<ProductEx> group = app().getCatalogVM().getGroup(1).products;
        for (int i = 0; i < group.size(); i++)
            if (group.get(i).product.id == 1002) vanilla = i;
        // The new position must differ from the current one, since a Spinner does not report a
        // selection of the position it already has.
        assertTrue(vanilla != variants.getSelectedItemPosition());

        variants.setSelection(vanilla);
        assertTrue(waitFor(() -> "Коктейль «Энерджи Диет» ваниль".equals(text(product, R.id.screen_title)), 2000));
        product.findViewById(R.id.product_card_button).performClick();
        settle();
        assertEquals(1, app().getDeliveryVM2().cart_quantity(1002));
        // Only the newly shown variant goes into the cart; the product that was opened stays at 0.
        assertEquals(0, app().getDeliveryVM2().cart_quantity(1001));
    }
}
