package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.view.HtmlTextView;

import java.io.Serializable;

/**
 * Result of a placed order: either a local order confirmed right away (start with the order id),
 * or the return from the online payment page through a deep link (start with a PaymentResult).
 * The text links to the order history, which HtmlTextView opens on a cleared task from here.
 */
public class OrderResultActivity extends AppCompatActivity {

    private static final String TAG_ORDER_ID = "tag_order_id";
    private static final String TAG_TO_OFFICE = "tag_to_office";
    private static final String TAG_PAYMENT_RESULT = "tag_payment_result";

    public static void start(Context context, String order_id, boolean to_office) {
        context.startActivity(new Intent(context, OrderResultActivity.class)
                .putExtra(TAG_ORDER_ID, order_id)
                .putExtra(TAG_TO_OFFICE, to_office));
    }

    /**
     * The order id also goes into its own extra, so onCreate reads it the same way for both kinds
     * of start.
     */
    public static void start(Context context, PaymentResult payment_result) {
        context.startActivity(new Intent(context, OrderResultActivity.class)
                .putExtra(TAG_ORDER_ID, payment_result.order_id)
                .putExtra(TAG_PAYMENT_RESULT, payment_result));
    }

    /**
     * The deep link the payment page returns to, e.g.
     * nlstore://payment_result?order_id=123&error=0 or
     * nlstore://payment_result?order_id=123&error=1&messages=Card%20declined.
     * error is true for "1" or "true"; messages is the text to show for a failed payment.
     */
    public static class PaymentResult implements Serializable {
        private static final String SCHEME = "nlstore";
        private static final String HOST = "payment_result";

        public final String order_id;
        public final boolean error;
        public final String messages;

        /**
         * Scheme and host are compared ignoring case; the path and query are not checked.
         */
        public static boolean is_valid(Uri uri) {
            return uri != null
                    && SCHEME.equalsIgnoreCase(uri.getScheme())
                    && HOST.equalsIgnoreCase(uri.getHost());
        }

        /**
         * Throws IllegalArgumentException for a link that is_valid rejects.
         */
        public PaymentResult(Uri uri) {
            if (!is_valid(uri))
                throw new IllegalArgumentException("not a payment result link: " + uri);

            order_id = uri.getQueryParameter("order_id");
            String error_value = uri.getQueryParameter("error");
            // Only "1" or "true" in any case mean failure; a missing or other value counts as
            // paid, e.g. error=yes is a success.
            error = "1".equals(error_value) || "true".equalsIgnoreCase(error_value);
            messages = uri.getQueryParameter("messages");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_result);

        String order_id = getIntent().getStringExtra(TAG_ORDER_ID);
        boolean to_office = getIntent().getBooleanExtra(TAG_TO_OFFICE, false);
        // Null when the screen was started with an order id only.
        PaymentResult payment_result = (PaymentResult) getIntent().getSerializableExtra(TAG_PAYMENT_RESULT);

        TextView title_view = findViewById(R.id.title_view);
        HtmlTextView text_view = findViewById(R.id.text_view);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        // The finished checkout stays behind this screen, so the way on clears the task.
        findViewById(R.id.ok_button).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });

        // A failed payment returns here, before cart_clear, so the cart is kept.
        if (payment_result != null && payment_result.error) {
            title_view.setText("Оплата не прошла");
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(payment_result.messages))
                sb.append(TextUtils.htmlEncode(payment_result.messages)).append("<br><br>");
            sb.append("Заказ можно найти в <a href=\"nlstore://history\">истории заказов</a>.");
            text_view.setHtmlText(sb.toString());
            return;
        }

        // A paid order empties the cart, as a local order does before this screen opens.
        if (payment_result != null)
            ((NLApp) getApplication()).getDeliveryVM2().cart_clear();

        title_view.setText("Заказ оформлен");
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(order_id))
            sb.append("Номер заказа: <b>").append(TextUtils.htmlEncode(order_id)).append("</b><br><br>");
        if (to_office)
            sb.append("Заказ будет доставлен в офис.<br><br>");
        sb.append("Следить за заказом можно в <a href=\"nlstore://history\">истории заказов</a>.");
        text_view.setHtmlText(sb.toString());
    }
}
