/*
 * Shows one recommended product as a card. The constructor inflates the card layout and caches its
 * child views, and setProduct fills them from a product, a cart amount and a currency sign. The
 * amount decides which of two states the card shows: with nothing in the cart only the add button
 * is visible; otherwise the count and a button that opens the cart screen are visible. Tapping the
 * add button switches the card to the in-cart state at once and hands the product id to addToCart,
 * which each concrete subclass supplies.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.products.recommendations.ProductRecommendationsResponse;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.galrotia.nlstore.utils.StringUtils;
import com.squareup.picasso.Picasso;

public abstract class ProductRecommendationItemView extends FrameLayout {

    private ImageView product_card_img;
    private TextView  product_card_name;
    private TextView  product_card_price;
    private TextView  product_card_pv;
    private TextView  product_card_amount;
    private View      product_card_button;
    private View      product_card_cart_button;
    private View      product_card_gift;
    private TextView  product_card_label;


    public ProductRecommendationItemView(Context context) {
        super(context);

        inflate(getContext(), R.layout.item_product_recommendation, this);

        product_card_img = findViewById(R.id.product_card_img);
        product_card_name = findViewById(R.id.product_card_name);
        product_card_price = findViewById(R.id.product_card_price);
        product_card_pv = findViewById(R.id.product_card_pv);
        product_card_amount = findViewById(R.id.product_card_amount);
        product_card_button = findViewById(R.id.product_card_button);
        product_card_cart_button = findViewById(R.id.product_card_cart_button);
        product_card_gift = findViewById(R.id.product_card_gift);
        product_card_label = findViewById(R.id.product_card_label);
    }

    /**
     * Can be called again with another product. Every text, visibility and both click listeners
     * are set on each call, so nothing from an earlier product carries over. The exception is the
     * image: with no thumbnails the previously loaded image stays in place.
     */
    public void setProduct(ProductRecommendationsResponse.Product product, int amount, String currency_sign) {
        //set img
        if (product.images_thumb_300 != null && !product.images_thumb_300.isEmpty()) {
            // Only the first thumbnail URL is loaded. fit() scales it to the ImageView bounds, and
            // centerInside keeps the whole image visible.
            String image_url = product.images_thumb_300.get(0);

            Picasso.get().load(image_url).fit().centerInside().into(product_card_img);
        }
        product_card_name.setText(product.short_name);
        product_card_price.setText(StringUtils.formatDecimal(product.price, currency_sign));
        product_card_pv.setText(StringUtils.formatDecimal(product.pv, "PV"));
        // An amount of 0 or below shows only the add button. An amount of 2 hides the add button
        // and shows the count "2" with the cart button.
        product_card_cart_button.setVisibility(amount>0?View.GONE:View.VISIBLE);
        product_card_amount.setVisibility(amount>0?View.VISIBLE:View.GONE);
        product_card_button.setVisibility(amount>0?View.VISIBLE:View.GONE);
        product_card_amount.setText(""+amount);

        product_card_button.setOnClickListener((v)->{
            getContext().startActivity(new Intent(getContext(), CartActivity.class));
        });

        // The card switches to the in-cart state with count 1 before addToCart runs. The next
        // setProduct call replaces this with whatever amount it is given.
        product_card_cart_button.setOnClickListener((v)->{
            product_card_cart_button.setVisibility(View.GONE);
            product_card_amount.setVisibility(View.VISIBLE);
            product_card_amount.setText("1");
            product_card_button.setVisibility(View.VISIBLE);
            addToCart(product.id);
        });

        product_card_gift.setVisibility(product.payment_present_allowed? View.VISIBLE: View.GONE);

        // Both branches set the background and the text, so a reused card never keeps a previous
        // product's label.
        if (product.is_new) {
            product_card_label.setBackgroundResource(R.color.novelty_label);
            product_card_label.setText(R.string.label_title_new);
        } else {
            product_card_label.setBackgroundResource(R.color.transparent);
            product_card_label.setText(R.string.label_title_none);
        }

    }

    /**
     * Called with the product id when the add button is tapped; the subclass performs the actual
     * cart update.
     */
    public abstract void addToCart(int product_id);
}
