package com.galrotia.nlstore.push;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import cloud.mindbox.mobile_sdk.Mindbox;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Mindbox operations the app sends through MindboxSDKVM (to the Mindbox stand-in): the view of a product or
 * a category on its screen, with the signed-in customer or none, and the authorization after signing in.
 */
@RunWith(RobolectricTestRunner.class)
public class MindboxEventsTest {

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        // The operations list is cleared so each test counts only the operations it sent itself.
        Mindbox.INSTANCE.operations.clear();
    }

    @After
    public void stop() {
        backend.close();
    }

    /** The bodies of the operations sent under that name, as JSON. */
    private static List<JsonElement> sent(String operation) {
        List<JsonElement> out = new ArrayList<>();
        // Locked on Mindbox.INSTANCE while iterating, so the list isn't walked while another
        // thread appends to it.
        synchronized (Mindbox.INSTANCE) {
            for (Mindbox.Operation op : Mindbox.INSTANCE.operations)
                if (op.name.equals(operation)) out.add(JsonParser.parseString(op.body));
        }
        return out;
    }

    @Test
    public void productScreenOpenedByIdSendsTheProductViewOfTheSignedInCustomer() {
        // Signed in before loading the catalog, so the product view carries this customer's id.
        signIn("1000123", "client123");
        loadCatalog();
        // As a push's product link opens it: by the catalog id.
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
                new Intent(app(), ProductActivity.class).putExtra("product_id", 2001)).setup().get();
        // Lets the screen's asynchronous loads and sends finish before checking.
        settle();
        assertEquals("Витамин D3 2000 МЕ, 60 капсул", ((TextView) product.findViewById(R.id.screen_title)).getText().toString());

        List<JsonElement> views = sent("customerviewproductMobileNew");
        // Exactly one: a second send during screen setup would fail here.
        assertEquals(1, views.size());
        assertEquals(JsonParser.parseString("{\"customer\":{\"ids\":{\"nlstarwebsiteid\":\"1000123\"}},"
                + "\"viewProduct\":{\"product\":{\"ids\":{\"nlstarwebsiteid\":\"2001\"}}}}"), views.get(0));
    }

    @Test
    public void categoryScreenSendsTheCategoryViewOfAGuestWithoutCustomer() {
        // No sign-in, so the expected body has no customer part.
        loadCatalog();
        Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app(), CategoryActivity.class).putExtra("category_id", 20)).setup();
        settle();

        List<JsonElement> views = sent("customerviewcategoryMobileNew");
        assertEquals(1, views.size());
        assertEquals(JsonParser.parseString("{\"viewProductCategory\":{\"productCategory\":{\"ids\":{\"nlstarwebsiteid\":\"20\"}}}}"),
                views.get(0));
    }

    @Test
    public void signingInSendsTheAuthorizationOnceWithThePhone() {
        signIn("1000123", "client123");
        List<JsonElement> logins = sent("AppAuthorizationAndSubscriptionInfoNew");
        assertEquals(1, logins.size());
        // A client has no mobile number in the profile: the phone stands in.
        assertEquals(JsonParser.parseString("{\"customer\":{\"mobilePhone\":\"+7 916 555-12-34\"}}"), logins.get(0));

        // The profile fetched again later sends no second authorization.
        app().getUserVM().fetchProfile();
        // The fetch must finish before counting again, or a second authorization sent late would
        // go unnoticed.
        assertTrue(waitFor(() -> !app().getUserVM().progress(), 5000));
        assertEquals(1, sent("AppAuthorizationAndSubscriptionInfoNew").size());
    }
}
