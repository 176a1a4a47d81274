/*
 * Tests the local catalog under Robolectric: how ProductFullDAO.update stores a parsed
 * products.json and links products to categories and subcategories, how CatalogVM filters what is
 * shown by country price, sale flag and the city's availability, and how CategoryActivity orders
 * subcategories and grouped products. Helpers build catalogs from single-quoted JSON, drain the
 * main looper while polling a condition, and read LiveData by observing it until a value arrives.
 * Tests that need the network run against a ShopBackend opened in try-with-resources, which closes
 * it when the block ends.
 */
package com.galrotia.nlstore.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.products.Product;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.products.ProductFullDAO;
import com.galrotia.nlstore.module.products.ProductResponse;
import com.galrotia.nlstore.module.products.Subcategory;
import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The rules the local catalog rests on: how products.json is stored, and which of it the app shows. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {

    private final NLApp app = (NLApp) RuntimeEnvironment.getApplication();

    /**
     * Polls for up to max_ms, draining the main looper before each check so posted LiveData
     * updates and callbacks run, and sleeping 20 ms between checks so background threads can
     * progress.
     */
    private static boolean until(BooleanSupplier condition, long max_ms) throws InterruptedException {
        long end = System.currentTimeMillis() + max_ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // After the deadline the looper is drained and the condition checked once more, so a
        // result delivered during the last sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static ProductResponse catalog(String json) {
        // Every apostrophe becomes a double quote before Gson parses, so the test JSON stays
        // readable inside Java strings; a value that needs an apostrophe cannot be written this
        // way.
        return NLApp.gson.fromJson(json.replace('\'', '"'), ProductResponse.class);
    }

    /** The value the app's observers get from a Room query. */
    private static <T> T read(LiveData<T> data) throws InterruptedException {
        // Room's LiveData runs its query only while it has an active observer, so an empty
        // observer is attached and kept; read fails after five seconds if no non-null value
        // arrives.
        data.observeForever(value -> { });
        assertTrue(until(() -> data.getValue() != null, 5000));
        return data.getValue();
    }

    private static <T> List<Integer> ids(List<T> list, Function<T, Integer> id) {
        List<Integer> out = new ArrayList<>();
        // A null list gives an empty id list, so a comparison fails as a plain mismatch instead of
        // a NullPointerException.
        if (list != null) for (T item : list) out.add(id.apply(item));
        return out;
    }

    private static Product product(Product[] products, int id) {
        for (Product product : products) if (product.id == id) return product;
        throw new AssertionError("no product " + id);
    }

    @Test
    public void a_second_update_replaces_the_catalog_and_links_its_rows() throws Exception {
        ProductFullDAO dao = app.getNlDb().productDAO();
        dao.update(catalog("{'categories':[{'id':1,'Sort':1,'Title_Rus':'Старая','SubcategoriesID':[11],'ProductID':[101]}],"
                + "'subcategories':[{'id':11,'Title':'Старая','ProductID':[101]}],"
                + "'products':[{'id':101,'Title':'старый','Price_ru':10.0,'In_ru':true}]}"));
        // The second catalog shares no id with the first, so every row of the first must be gone;
        // categories 2 and 3 both list 201, subcategory 21 lists 201 and 202, and 204 is listed
        // nowhere.
        dao.update(catalog("{'categories':["
                + "{'id':2,'Sort':5,'Title_Rus':'Вторая','SubcategoriesID':[21],'ProductID':[201]},"
                + "{'id':3,'Sort':6,'Title_Rus':'Третья','SubcategoriesID':[],'ProductID':[201,203]}],"
                + "'subcategories':[{'id':21,'Title':'Подкатегория','ProductID':[201,202]}],"
                + "'products':[{'id':201,'Title':'a'},{'id':202,'Title':'b'},{'id':203,'Title':'c'},{'id':204,'Title':'d'}]}"));

        Category[] categories = read(dao.getCategories());
        Subcategory[] subcategories = read(dao.getSubcategories());
        Product[] products = read(dao.getProducts());
        // Only 2 and 3 remain, in that order, so category 1 from the first update was removed, not
        // merged.
        assertEquals(Arrays.asList(2, 3), ids(Arrays.asList(categories), c -> c.id));
        assertEquals(1, subcategories.length);
        assertEquals(21, subcategories[0].id);
        // a subcategory gets the category (and its sort) that lists it
        assertEquals(Integer.valueOf(2), subcategories[0].category_id);
        // category_sort is 5, copied from the Sort of category 2.
        assertEquals(Integer.valueOf(5), subcategories[0].category_sort);
        assertEquals(Arrays.asList(201, 202, 203, 204), ids(Arrays.asList(products), p -> p.id));
        // listed by two categories: the first wins; listed by its subcategory too
        assertEquals(Integer.valueOf(2), product(products, 201).category_id);
        // 201 is also listed by subcategory 21, so subcategory_id is set from the subcategory
        // lists whichever category won.
        assertEquals(Integer.valueOf(21), product(products, 201).subcategory_id);
        // listed by no category: its subcategory's category
        assertEquals(Integer.valueOf(2), product(products, 202).category_id);
        assertEquals(Integer.valueOf(21), product(products, 202).subcategory_id);
        // 203 is listed only by category 3, which has no subcategories, so it gets category 3 and
        // no subcategory.
        assertEquals(Integer.valueOf(3), product(products, 203).category_id);
        assertNull(product(products, 203).subcategory_id);
        // 204 is listed by nothing, so both links stay null, yet it is still stored, as the id
        // list above shows.
        assertNull(product(products, 204).category_id);
        assertNull(product(products, 204).subcategory_id);
    }

    @Test
    public void shown_are_the_products_priced_and_sold_in_the_country_and_available_in_the_city() throws Exception {
        // Before availability, 9002 drops for lacking Price_ru and 9003 for In_ru false (it is
        // priced and sold only under kz), leaving 1001 and 9001.
        CatalogVM catalogVM = app.getCatalogVM();
        // 1001 is in the stand-in's availability list for the default city, 9001 is not
        app.getNlDb().productDAO().update(catalog("{'categories':["
                + "{'id':1,'Sort':1,'Title_Rus':'Есть','SubcategoriesID':[],'ProductID':[1001,9001]},"
                + "{'id':2,'Sort':2,'Title_Rus':'Без цены','SubcategoriesID':[],'ProductID':[9002]},"
                + "{'id':3,'Sort':3,'Title_Rus':'Не продаётся','SubcategoriesID':[],'ProductID':[9003]}],"
                + "'subcategories':[],"
                + "'products':[{'id':1001,'Title':'a','Price_ru':100.0,'In_ru':true},"
                + "{'id':9001,'Title':'b','Price_ru':100.0,'In_ru':true},"
                + "{'id':9002,'Title':'c','In_ru':true},"
                + "{'id':9003,'Title':'d','Price_ru':100.0,'In_ru':false,'Price_kz':500.0,'In_kz':true}]}"));

        // no availability known (the backend is down): every product priced and sold in Russia counts
        assertTrue(until(() -> ids(catalogVM.productsExLD.getValue(), p -> p.product.id).equals(Arrays.asList(1001, 9001)), 5000));
        // Categories are kept only while they hold a shown product: category 2 holds only 9002 and
        // category 3 only 9003.
        assertTrue(until(() -> ids(catalogVM.categoriesLD.getValue(), c -> c.id).equals(Arrays.asList(1)), 5000));

        // the city's availability arrives (refreshed on a profile event): only the listed products stay
        try (ShopBackend backend = ShopBackend.start()) {
            // The availability request follows from the profile fetch; the assertion message
            // prints the ids still shown if the wait times out.
            app.getUserVM().fetchProfile();
            assertTrue(String.valueOf(ids(catalogVM.productsExLD.getValue(), p -> p.product.id)),
                    until(() -> ids(catalogVM.productsExLD.getValue(), p -> p.product.id).equals(Arrays.asList(1001)), 10000));
            // The backend logs method, host, path and query, so this ties the request to city
            // 1878.
            assertTrue(backend.requests.contains("GET www.shop.example /catalog/mobileapp/products-availability/?city_id=1878"));
            // ProductEx pairs the product with its availability entry; available is the entry the
            // backend returned for 1001.
            ProductEx shown = catalogVM.productsExLD.getValue().get(0);
            assertEquals(1001, shown.available.id);
            assertEquals("available", shown.available.status);
            // Category 1 still holds 1001, so it stays while 9001 is filtered out.
            assertEquals(Arrays.asList(1), ids(catalogVM.categoriesLD.getValue(), c -> c.id));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp") // tall enough to lay out the whole category
    public void a_category_lists_each_subcategory_then_its_products_with_variants_as_one_entry() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // Android creates the manifest's providers
        try (ShopBackend backend = ShopBackend.start()) {
            CatalogVM catalogVM = app.getCatalogVM();
            // fetch loads the catalog from the backend; the wait ends once category 10 is among
            // the shown categories.
            catalogVM.fetch();
            assertTrue(until(() -> ids(catalogVM.categoriesLD.getValue(), c -> c.id).contains(10), 10000));

            // "Питание" (10) of the stand-in: subcategories 101 [1001, 1002] and 102 [1003, 1004]; 1001 and 1002
            // are two tastes of one group (Group.Id 1, "Коктейль «Энерджи Диет»", tastes "Шоколад" and "Ваниль")
            Intent intent = new Intent(app, CategoryActivity.class).putExtra("category_id", 10); // as CategoryActivity.start
            // setup() runs create, start and resume and makes the window visible; idling
            // afterwards lets the list lay out its rows.
            Activity screen = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = AppStart.texts(screen.getWindow().getDecorView());

            // Each expected text's position in texts, or -1 if absent: subcategory title, its
            // group entry, next subcategory title, then its two products.
            List<Integer> at = new ArrayList<>();
            for (String text : Arrays.asList("Коктейли", "Коктейль «Энерджи Диет»", "Батончики",
                    "Протеиновый батончик «Орех»", "Протеиновый батончик «Лесные ягоды»"))
                at.add(texts.indexOf(text));
            // Only the first index is checked against -1; since each later index must exceed the
            // one before, all five must be present and in this order.
            assertTrue(texts.toString(), at.get(0) >= 0);
            for (int i = 1; i < at.size(); i++) assertTrue(texts.toString(), at.get(i) > at.get(i - 1));
            // The vanilla taste of group 1 must not appear as an entry of its own; both tastes
            // share one entry titled by the group.
            assertFalse(texts.toString(), texts.contains("Коктейль «Энерджи Диет» ваниль"));
        }
    }
}
