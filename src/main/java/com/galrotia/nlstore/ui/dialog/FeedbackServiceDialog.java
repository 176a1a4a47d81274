/*
 * Collects a star rating, optional reasons, a comment and a contact request for a whole invoice,
 * and posts them through the application-wide FeedbackVM. The dialog can be built from a summary
 * or a detailed order document; onCreate takes the invoice id and date from whichever is set,
 * titles the dialog and asks the view model for the order feedback data. The get subject fills the
 * reason checkboxes and hides the progress overlay. The post subject closes the dialog on success.
 * Low ratings show the reasons and contact controls, whose visibility later decides what the
 * request carries.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.OrderHistoryDetailedDocument;
import com.galrotia.nlstore.module.history.OrderHistoryDocument;
import com.galrotia.nlstore.module.history.feedback.FeedbackExtra;
import com.galrotia.nlstore.module.history.feedback.FeedbackOrderRequest;
import com.galrotia.nlstore.module.history.feedback.FeedbackVM;
import com.galrotia.nlstore.ui.view.ReviewReasonView;
import com.galrotia.nlstore.utils.DateUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackServiceDialog extends Dialog {

    private FeedbackVM feedbackVM;
    /**
     * Exactly one of document and detailed_document is set, depending on the constructor, and
     * onCreate reads from whichever is non-null.
     */
    private OrderHistoryDocument document;
    private OrderHistoryDetailedDocument detailed_document;
    /**
     * Passed through to the order feedback request. It stays null when the dialog is built from
     * the summary document.
     */
    private String uniqueKey;

    private TextView invoice_title_view;
    private ViewGroup stars_layout;
    private TextView stars_description;
    private View reasons_block;
    private ViewGroup reasons_layout;
    private TextView comment_view;
    private CompoundButton contact_check;
    private View send_button;
    private View progress_frame;

    private Disposable observer_get_subject;
    private Disposable observer_post_subject;

    public FeedbackServiceDialog(Activity context, OrderHistoryDocument document) {
        super(context);
        this.feedbackVM = ((NLApp)context.getApplication()).getFeedbackVM();
        this.document = document;
        this.detailed_document = null;
    }

    public FeedbackServiceDialog(Activity context, OrderHistoryDetailedDocument detailed_document, String uniqueKey) {
        super(context);
        this.feedbackVM = ((NLApp)context.getApplication()).getFeedbackVM();
        this.document = null;
        this.detailed_document = detailed_document;
        this.uniqueKey = uniqueKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback_service);
        String[] star_descriptions = getContext().getResources()
                .getStringArray(R.array.feedback_star_descriptions);

        invoice_title_view = findViewById(R.id.product_title_view);
        stars_layout = findViewById(R.id.stars_layout);
        stars_description = findViewById(R.id.stars_description);
        reasons_block = findViewById(R.id.reasons_block);
        reasons_layout = findViewById(R.id.reasons_layout);
        comment_view = findViewById(R.id.comment_view);
        contact_check = findViewById(R.id.contact_check);
        send_button = findViewById(R.id.send_button);
        progress_frame = findViewById(R.id.progress_frame);
        progress_frame.setVisibility(View.VISIBLE);

        // init data
        long invoice_id;
        Date date;
        // The two document types expose the id and date through different getters, but both paths
        // fill the same two locals.
        if(document != null) {
            invoice_id = document.getInvoiceId();
            date = document.getInvoiceCreated();
        } else {
            invoice_id = detailed_document.getId();
            date = detailed_document.getDate();
        }
        String invoice_name_format = getContext().getString(R.string.order_history_item_title_invoice);
        feedbackVM.getOrderFeedback(invoice_id);
        // The title format takes the invoice id first, then the formatted date.
        invoice_title_view.setText(String.format(invoice_name_format,
                invoice_id,
                DateUtils.DATE_FORMAT.format(date)));

        // start logic
        int star_count = stars_layout.getChildCount();
        // The star index is zero-based. Indexes 0 to 2 (ratings one to three) show both the
        // reasons and the contact checkbox, and a tap on index 3 or higher hides both. The
        // visibility set here later decides what the request sends.
        View.OnClickListener on_click_star = star -> {
            int selected_star = stars_layout.indexOfChild(star);
            stars_description.setText(star_descriptions[selected_star]);
            send_button.setEnabled(true);
            for(int i = 0; i < star_count; i++)
                stars_layout.getChildAt(i).setSelected(i <= selected_star);
            if(selected_star <= 2) {
                reasons_block.setVisibility(View.VISIBLE);
                contact_check.setVisibility(View.VISIBLE);
            } else {
                reasons_block.setVisibility(View.GONE);
                contact_check.setVisibility(View.GONE);
            }
        };
        for(int i = 0; i < star_count; i++) {
            stars_layout.getChildAt(i).setOnClickListener(on_click_star);
        }

        // Disposing any earlier subscription before subscribing keeps one handler per subject.
        if(observer_get_subject != null) observer_get_subject.dispose();
        // Captured by both subscriptions and the send handler to match and post events for this
        // invoice.
        long invoice_id_for_lambda = invoice_id;
        observer_get_subject = feedbackVM.order_get_subject.subscribe(feedback -> {
            if(feedback.first == invoice_id_for_lambda) {
                // The progress overlay shown at the start is hidden only in the success branch,
                // once reason choices have loaded. A null payload shows a toast and closes the
                // dialog.
                if(feedback.second == null) {
                    Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    reasons_layout.removeAllViews();
                    // create reason views
                    if(feedback.second.extra != null && feedback.second.extra.reason_choices != null) {
                        for(FeedbackExtra.ReasonChoice reason : feedback.second.extra.reason_choices) {
                            ReviewReasonView reason_view = new ReviewReasonView(getContext(), null, reason);
                            reasons_layout.addView(reason_view);
                        }
                    }
                    progress_frame.setVisibility(View.GONE);
                }
            }
        });
        if(observer_post_subject != null) observer_post_subject.dispose();
        observer_post_subject = feedbackVM.order_post_subject.subscribe(feedback -> {
            // On failure the dialog stays open with its input so the user can retry. On success it
            // closes.
            if(feedback.first == invoice_id_for_lambda) {
                progress_frame.setVisibility(View.GONE);
                if(feedback.second == null)
                    Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG).show();
                else
                    dismiss();
            }
        });
        send_button.setOnClickListener(view -> {
            // Reasons and the contact flag are sent only while their views are visible, that is
            // for ratings of three or less; a rating of four or more sends null for both.
            feedbackVM.postOrderFeedback(invoice_id_for_lambda, new FeedbackOrderRequest(
                    getStar(),
                    reasons_block.getVisibility() == View.VISIBLE ? getReasons() : null,
                    comment_view.getText().toString(),
                    contact_check.getVisibility() == View.VISIBLE ?
                            (Boolean) isContact() : null,
                    uniqueKey));
            progress_frame.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Counts the unbroken run of selected stars from the left. After a tap on index 1 this gives
     * 2, and with nothing selected it returns 0.
     */
    private int getStar() {
        int star = 0;
        for(int i = 0; i < stars_layout.getChildCount(); i++) {
            if(stars_layout.getChildAt(i).isSelected()) star++;
            else break;
        }
        return star;
    }

    /**
     * Collects the ids of checked reason views and skips children of any other type. It returns an
     * empty list, not null, when none are checked.
     */
    private List<Integer> getReasons() {
        List<Integer> reasons = new ArrayList<>();
        for(int i = 0; i < reasons_layout.getChildCount(); i++) {
            View review_reason_view = reasons_layout.getChildAt(i);
            if(review_reason_view instanceof ReviewReasonView) {
                ReviewReasonView feedback_reason = (ReviewReasonView)review_reason_view;
                if(feedback_reason.isChecked()) reasons.add(feedback_reason.getReason().id);
            }
        }
        return reasons;
    }

    /**
     * Read only while contact_check is visible. Otherwise the request carries null instead.
     */
    private boolean isContact() {
        return contact_check.isChecked();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(observer_get_subject != null) observer_get_subject.dispose();
        if(observer_post_subject != null) observer_post_subject.dispose();
    }
}
