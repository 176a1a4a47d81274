/*
 * List-row variant of the product card with quantity controls. It inflates its own layout and
 * fills initial values from XML attributes. It exposes setters for the texts and amount, and
 * getters for the children, including decrement and increment views that callers wire up
 * themselves.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class ProductListItemView extends FrameLayout {


    private ImageView product_card_img;
    private TextView product_card_category;
    private TextView product_card_mark;
    private TextView product_card_name;
    private TextView product_card_price;
    private TextView product_card_pv;
    private TextView product_card_decrement;
    private TextView product_card_amount;
    private TextView product_card_increment;

    public ProductListItemView(Context context) {
        this(context, null);
    }

    public ProductListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.item_product_list, this);

        product_card_img = (ImageView) findViewById(R.id.product_card_img);
        product_card_category = (TextView) findViewById(R.id.product_card_category);
        product_card_mark = (TextView) findViewById(R.id.product_card_label);
        product_card_name = (TextView) findViewById(R.id.product_card_name);
        product_card_price = (TextView) findViewById(R.id.product_card_price);
        product_card_pv = (TextView) findViewById(R.id.product_card_pv);
        product_card_decrement = (TextView) findViewById(R.id.product_card_decrement);
        product_card_amount = (TextView) findViewById(R.id.product_card_amount);
        product_card_increment  = (TextView) findViewById(R.id.product_card_increment);

        int image, price1, price2, amount;
        String text1, text2;

        // Reads the ProductCardItemView styleable with these indices: 0 amount, 1 category, 2
        // image resource, 3 name, 4 price, 5 PV. Missing attributes give null texts and zeros.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProductCardItemView, 0, 0);
        try {
            image = typedArray.getResourceId(2, 0);
            text1 = typedArray.getString(1);
            text2 = typedArray.getString(3);
            price1 = typedArray.getInt(4, 0);
            price2 = typedArray.getInt(5, 0);
            amount = typedArray.getInt(0, 0);
        } finally {
            typedArray.recycle();
        }

        product_card_img.setImageResource(image);
        setCategory(text1);
        setName(text2);
        setPrice(price1);
        setPV(price2);
        // Amount defaults to 0, so a row built in code shows "0".
        setAmount(amount);

    }

    /**
     * Loads the same way as the card: sized to the laid-out image view and centered inside it.
     */
    public void setImg(String img_url) {
        Picasso.get().load(img_url).fit().centerInside().into(product_card_img);
    }

    public void setCategory(String category) {
        product_card_category.setText(category);
    }

    public void setName(String name) {
        product_card_name.setText(name);
    }

    /**
     * Rounded to whole units, so 499.5 prints 500 followed by the currency sign.
     */
    public void setPrice(float price) {
        product_card_price.setText(String.format(Locale.getDefault(),"%.0f\u20bd", price));
    }

    /**
     * 0 or less hides the label, though the text is still updated for a later value.
     */
    public void setPV(float pv) {
        product_card_pv.setText(String.format(Locale.getDefault(),"%.0fPV", pv));
        if(pv <= 0) {
            product_card_pv.setVisibility(GONE);
        } else {
            product_card_pv.setVisibility(VISIBLE);
        }
    }

    /**
     * Formats with the default locale, so digits follow that locale's numbering.
     */
    public void setAmount(int amount) {
        product_card_amount.setText(String.format(Locale.getDefault(),"%d", amount));
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public TextView getAmountView() {
        return product_card_amount;
    }

    public TextView getCategoryView() {
        return product_card_category;
    }

    /**
     * Decrement and increment are returned as plain views with no click handling attached here.
     * Callers must add listeners that change the amount and call setAmount.
     */
    public View getDecrementView() {
        return product_card_decrement;
    }

    public ImageView getImgView() {
        return product_card_img;
    }

    public View getIncrementView() {
        return product_card_increment;
    }

    public TextView getMarkView() {
        return product_card_mark;
    }

    public TextView getNameView() {
        return product_card_name;
    }

    public TextView getPriceView() {
        return product_card_price;
    }

    public TextView getPvView() {
        return product_card_pv;
    }
}
