/*
 * Renders one detailed order-history document: a title with its date highlighted, extra header
 * rows, one product view per line item, and styled footer rows. It also connects the document to
 * the app-wide FeedbackVM. When reviewing is allowed it requests order and product feedback, and
 * it subscribes to three subjects. Each subscription filters events by this document's id, then
 * hides the service review button or individual product review buttons once feedback exists. The
 * subscriptions are created in the constructor and disposed only in onDetachedFromWindow.
 */
package com.galrotia.nlstore.ui.view;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.history.OrderHistoryDetailedDocument;
import com.galrotia.nlstore.module.history.OrderHistoryDocumentType;
import com.galrotia.nlstore.module.history.OrderHistoryProduct;
import com.galrotia.nlstore.module.history.feedback.FeedbackProductResponse;
import com.galrotia.nlstore.module.history.feedback.FeedbackVM;
import com.galrotia.nlstore.ui.dialog.FeedbackServiceDialog;
import com.galrotia.nlstore.utils.ViewUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentHistoryView extends FrameLayout {

    /**
     * Matches whitespace followed by a dd.mm.yyyy date; the leading whitespace is part of the
     * coloured span.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("\\s\\d{2}\\.\\d{2}\\.\\d{4}");

    /**
     * Subscriptions to FeedbackVM subjects, kept so that onDetachedFromWindow can dispose them.
     */
    private Disposable observer_post_service_feedback;
    private Disposable observer_get_feedback;
    private Disposable observer_post_feedback;
    private FeedbackVM feedbackVM;
    private View review_button;

    public DocumentHistoryView(Activity activity, OrderHistoryDetailedDocument detailed_document) {
        super(activity);
        // The view model is shared through the application, so every open document view receives
        // every event and must filter by document id.
        feedbackVM = ((NLApp) activity.getApplication()).getFeedbackVM();

        Country c = Country.getByCurrencyCode(detailed_document.getCurrency());
        // Falls back to the raw currency code when no Country matches it, and that value replaces
        // the code in footers.
        String sign = c != null ? activity.getString(c.currency_sign_res) : detailed_document.getCurrency();
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.order_history_details_header_margin);
        int text_color = activity.getResources().getColor(R.color.black);

        inflate(activity, R.layout.view_document_history, this);

        TextView title_view = findViewById(R.id.title_view);
        ViewGroup extra_header_layout = findViewById(R.id.extra_header_layout);
        ViewGroup position_container = findViewById(R.id.position_container);
        ViewGroup extra_footer_layout = findViewById(R.id.extra_footer_layout);
        review_button = findViewById(R.id.review_button);

        // The service review button appears only when reviewing is allowed and no review exists
        // yet; otherwise its listener is cleared too.
        if(detailed_document.can_review() && !detailed_document.has_review()) {
            review_button.setVisibility(View.VISIBLE);
            review_button.setOnClickListener((view) -> {
                FeedbackServiceDialog dialog = new FeedbackServiceDialog(activity, detailed_document, null);
                dialog.show();
            });
        } else {
            review_button.setVisibility(View.GONE);
            review_button.setOnClickListener(null);
        }

        // Order feedback is fetched only for reviewable documents of type INVOICE.
        if(detailed_document.can_review() && detailed_document.getType() == OrderHistoryDocumentType.INVOICE) {
            feedbackVM.getOrderFeedback(detailed_document.getId());
        }

        String title = detailed_document.getTitle();
        title_view.setText(title);
        title_view.setOnLongClickListener(new ViewUtils.LongClickToShareTextListener(activity, R.string.share_text_title_document, title));

        // Highlighting is skipped for a null title, which is still passed to setText and the share
        // listener above.
        if(title != null) {
            // Выделение даты цветом
            Matcher matcher = DATE_PATTERN.matcher(title);
            while(matcher.find()) {
                int date_start = matcher.start();
                int date_end = matcher.end();

                SpannableString styled_title = new SpannableString(title);
                // Colours the matched date orange, including its leading space.
                styled_title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), date_start, date_end, 0);

                title_view.setText(styled_title);
            }
        }

        // Hides the service review button after a posted review comes back. Both the event key and
        // the response's invoice field have to equal this document's id.
        observer_post_service_feedback = feedbackVM.order_post_subject.subscribe((pair) -> {
            if(pair.first == detailed_document.getId()) {
                if(pair.second != null && pair.second.data != null && pair.second.data.invoice == detailed_document.getId()) {
                    review_button.setVisibility(View.GONE);
                    review_button.setOnClickListener(null);
                }
            }
        });

        // Each header entry is read as [label, value], with the label in bold. An entry with fewer
        // than two items throws in get and is skipped by the catch, so the other rows still
        // render.
        List<List<String>> extra_f = detailed_document.getExtraHeader();
        if(extra_f != null) {
            for(List<String> h : extra_f)
                try {
                    TextView header_field = new TextView(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, margin);
                    header_field.setLayoutParams(params);

                    header_field.setText(Html.fromHtml("<b>" + h.get(0) + "</b> " + h.get(1)));
                    header_field.setTextColor(text_color);
                    header_field.setTextSize(16.0f);

                    extra_header_layout.addView(header_field);
                } catch (Exception ignored) {
                    /* Malformed entries are skipped */
                }
        }

        // The pre-increment below numbers products from 1.
        int position = 0;
        List<OrderHistoryProduct> products = detailed_document.getProducts();
        // Kept so the feedback subscriptions below can update each product's review button.
        List<DocumentHistoryProductView> prod_views = new ArrayList<>();
        if(products != null) {
            for (OrderHistoryProduct product : products) {
                DocumentHistoryProductView pos_view = new DocumentHistoryProductView(activity, detailed_document, product, ++position, sign);
                prod_views.add(pos_view);
                position_container.addView(pos_view);
            }
        }

        if (observer_get_feedback != null) observer_get_feedback.dispose();
        // A product's button stays visible only if no returned feedback entry carries its product
        // id. For example, with products 5 and 7 and feedback for 7, only product 5 keeps its
        // button. A response with null data leaves every button as it was.
        observer_get_feedback = feedbackVM.product_get_subject.subscribe((pair) -> {
            if(detailed_document.getId() == pair.first) {
                if(pair.second != null && pair.second.data != null) {
                    for(DocumentHistoryProductView pos_view : prod_views) {
                        boolean enable = true;
                        for(FeedbackProductResponse.Data data : pair.second.data) {
                            if(pos_view.getProdId() == data.product) {
                                enable = false;
                                break;
                            }
                        }

                        pos_view.enableReview(enable);
                    }
                }
            }
        });

        // The subscription above already exists when this request is made, so a reply that reaches
        // the subject straight away is still handled.
        if(detailed_document.can_review())
            feedbackVM.getProductFeedback(detailed_document.getId());

        if (observer_post_feedback != null) observer_post_feedback.dispose();
        // A null response for this document is treated as a failed post and shown as an error
        // toast. Otherwise each product that now has a review loses its button.
        observer_post_feedback = feedbackVM.product_post_subject.subscribe((pair) -> {
            if(detailed_document.getId() == pair.first) {
                if(pair.second == null) {
                    Toast toast = Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    for(DocumentHistoryProductView pos_view : prod_views)
                        if(pair.second.hasReview(pos_view.getProdId()))
                            pos_view.enableReview(false);
                }
            }
        });

        List<List<String>> extra_f2 = detailed_document.getExtraFooter();
        if(extra_f2 != null) {
            for(List<String> f : extra_f2)
                try {
                    TextView footer_field = new TextView(activity);
                    LinearLayout.LayoutParams footer_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    footer_params.setMargins(0, 0, 0, margin);
                    footer_field.setLayoutParams(footer_params);

                    // The value has every ".00" removed and the currency code replaced with the
                    // display sign, then goes into bold text with the value in orange. For
                    // example, "150.00" followed by the code becomes "150" followed by the sign.
                    String footer_text = "<b>" + f.get(0) + " <font color=\"#ef7b00\">" +
                            f.get(1).replace(".00", "").replace(detailed_document.getCurrency(), sign)
                            + "</font></b>";

                    Spanned styled_footer = Html.fromHtml(footer_text);
                    footer_field.setText(styled_footer);
                    footer_field.setTextColor(text_color);
                    footer_field.setTextSize(16.0f);

                    extra_footer_layout.addView(footer_field);
                } catch (Exception ignored) {
                    /* Malformed entries are skipped */
                }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (observer_post_service_feedback != null) observer_post_service_feedback.dispose();
        if (observer_get_feedback != null) observer_get_feedback.dispose();
        if (observer_post_feedback != null) observer_post_feedback.dispose();
        super.onDetachedFromWindow();
    }
}
