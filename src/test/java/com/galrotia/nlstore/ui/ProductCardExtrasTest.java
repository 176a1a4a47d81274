/*
 * Opens ProductActivity for catalog products once both the catalog and the city's availability
 * have loaded. It then waits for the parts the card fetches on its own: the recommendations, the
 * certificates button, reviews paged three at a time, and the product image. The class runs with
 * ThreadSafeCookieManager as a Robolectric shadow. Where the result alone could not show which URL
 * was used, ShopBackend's request log confirms it.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CategoryCertificatesActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.view.ReviewView;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The product card's parts that come from the stand-in beside the catalog (Moscow, the default city): its image,
 * the max-benefit recommendations, the category's certificates and the paged reviews.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class ProductCardExtrasTest {

    /**
     * Started and closed around each test; its requests list is checked at the end of both tests.
     */
    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        loadCatalog();
        // Product 3002's available field becomes non-null only after the city's availability has
        // merged into the catalog. Waiting for it means the products passed to the card already
        // carry their availability.
        assertTrue(waitFor(() -> {
            ProductEx p = app().getCatalogVM().getProductById(3002);
            return p != null && p.available != null;
        }, 8000));
    }

    @After
    public void stop() {
        backend.close();
    }

    private static ProductActivity open(int product_id) {
        // The catalog's ProductEx is passed under "product_obj", the extra ProductActivity reads.
        Intent intent = new Intent(app(), ProductActivity.class).putExtra("product_obj", app().getCatalogVM().getProductById(product_id));
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Counts only ReviewView children and skips any other view in the layout.
     */
    private static int reviews(ProductActivity product) {
        ViewGroup layout = product.findViewById(R.id.product_reviews_layout);
        int n = 0;
        for (int i = 0; i < layout.getChildCount(); i++) if (layout.getChildAt(i) instanceof ReviewView) n++;
        return n;
    }

    @Test
    public void productCardShowsRecommendationsCertificatesAndPagedReviews() {
        ProductActivity product = open(1001);
        assertEquals("Белковый коктейль, 15 порций", ((TextView) product.findViewById(R.id.product_card_description)).getText().toString());

        // max-benefit for 1001 in Moscow: 1003, 1004 (on transfer) and 2001, each at its Moscow price
        assertTrue(waitFor(() -> product.findViewById(R.id.recommendation_frame).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Максимальная выгода", ((TextView) product.findViewById(R.id.recommendation_title_view)).getText().toString());
        ViewGroup recommended = product.findViewById(R.id.recommendation_layout);
        assertEquals(3, recommended.getChildCount());
        List<String> texts = AppStart.texts(recommended);
        // The texts are passed as the failure message so a mismatch shows what was actually
        // listed.
        assertTrue(texts.toString(), texts.contains("Протеиновый батончик «Орех»") && texts.contains("Витамин D3 2000 МЕ, 60 капсул"));

        // category 10 has certificates: the button opens them
        View certificates = product.findViewById(R.id.certificates_button);
        assertTrue(waitFor(() -> certificates.getVisibility() == View.VISIBLE, 10000));
        certificates.performClick();
        assertEquals(CategoryCertificatesActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());

        // seven reviews, three a page: "more" loads the next page until the last one, then hides
        View more = product.findViewById(R.id.product_reviews_more_button);
        // Seven reviews with a page size of 3 give running totals of 3, 6 and 7. The button stays
        // visible after the first two pages and is gone after the third.
        assertTrue(waitFor(() -> reviews(product) == 3, 10000));
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertTrue(waitFor(() -> reviews(product) == 6, 10000));
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertTrue(waitFor(() -> reviews(product) == 7, 10000));
        assertEquals(View.GONE, more.getVisibility());
        // The third page was requested with page=3 and page_size=3.
        assertTrue(backend.requests.contains("GET shop.example /api/catalog3/product-reviews/1001/?page=3&page_size=3"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void productImageIsTheStandInsPictureOfThatProduct() throws Exception {
        ProductActivity product = open(2001);
        ImageView image = product.findViewById(R.id.product_card_img);
        assertTrue(waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
        // The expected colour is the top-left pixel of the PNG in the directory named by the
        // stand_in.data system property. The request log, checked next, must show the card asking
        // for the .jpg path of the same product.
        int expected = ImageIO.read(new File(System.getProperty("stand_in.data"), "media/catalog/products/2001-big.png")).getRGB(0, 0);
        // Comparing hex strings makes a mismatch print readable ARGB values.
        assertEquals(Integer.toHexString(expected), Integer.toHexString(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0)));
        assertTrue(backend.requests.contains("GET www.shop-host.example /media/catalog/products/2001-big.jpg"));
    }
}
