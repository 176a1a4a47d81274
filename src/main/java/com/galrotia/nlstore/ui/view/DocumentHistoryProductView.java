/*
 * One product line of an order-history document: a numbered title, a summary of amount, price and
 * PV, and a button that opens a product feedback dialog. The parent document view reads getProdId
 * to match feedback responses against this line and calls enableReview to hide the button once a
 * review exists.
 */
package com.galrotia.nlstore.ui.view;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.OrderHistoryDetailedDocument;
import com.galrotia.nlstore.module.history.OrderHistoryProduct;
import com.galrotia.nlstore.ui.dialog.FeedbackProductDialog;
import com.galrotia.nlstore.utils.StringUtils;

public class DocumentHistoryProductView extends FrameLayout {

    private Activity activity;
    private OrderHistoryProduct product;
    private OrderHistoryDetailedDocument document;
    private View review_button;

    public DocumentHistoryProductView(Activity activity, OrderHistoryDetailedDocument document, final OrderHistoryProduct product, int position, String sign) {
        super(activity);

        this.activity = activity;
        this.product = product;
        this.document = document;

        inflate(activity, R.layout.view_document_history_product, this);

        // The caller numbers lines from 1, giving titles such as "3. " followed by the product
        // name.
        String title_str = position + ". " + product.getProductName();
        // Price is formatted with the currency sign passed in by the parent and PV with a "PV"
        // suffix, producing "amount шт., price, pv".
        String description = product.getAmount() + " шт., " +
                StringUtils.formatDecimal(Float.valueOf(product.getPrice()), sign) + ", " +
                StringUtils.formatDecimal(Float.valueOf(product.getPv()), "PV");

        TextView title = findViewById(R.id.title_view);
        title.setText(title_str);
        TextView description_view = findViewById(R.id.description_view);
        description_view.setText(description);

        review_button = findViewById(R.id.review_button);
        // The dialog receives the document id as well, so the feedback is tied to this order and
        // not just to the product.
        review_button.setOnClickListener((view) -> {
            FeedbackProductDialog dialog = new FeedbackProductDialog(activity, document.getId(), product.getProductId(), product.getProductName(), product.getProductSmallImage());
            dialog.show();
        });
    }

    public int getProdId() {
        return product.getProductId();
    }

    public long getDocId() {
        return document.getId();
    }

    /**
     * GONE removes the button from the layout rather than leaving an empty gap.
     */
    public void enableReview(boolean enable) {
        review_button.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

}
