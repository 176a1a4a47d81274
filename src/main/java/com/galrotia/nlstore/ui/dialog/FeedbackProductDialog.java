/*
 * Collects a star rating, optional reasons and a comment for one product of an invoice, and posts
 * them through the application-wide FeedbackVM. onCreate asks the view model for the product
 * feedback data and subscribes to two subjects. The get subject fills the reason checkboxes, and
 * the post subject closes the dialog on success. Star taps set the selection state that getStar
 * later reads back, and decide whether the reasons block, and so getReasons, is used. Both
 * subscriptions are disposed when the dialog leaves its window.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.feedback.FeedbackExtra;
import com.galrotia.nlstore.module.history.feedback.FeedbackProductRequest;
import com.galrotia.nlstore.module.history.feedback.FeedbackVM;
import com.galrotia.nlstore.network.NLUrls;
import com.galrotia.nlstore.ui.view.ReviewReasonView;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class FeedbackProductDialog extends Dialog {

    private FeedbackVM feedbackVM;
    /**
     * Identifies this dialog's events on the shared subjects; results for any other invoice are
     * skipped.
     */
    private final long invoice_id;
    private final int product_id;
    private final String product_name;
    private final String product_small_img;

    private TextView product_title_view;
    private ImageView image_view;
    private ViewGroup stars_layout;
    private TextView stars_description;
    private View reasons_block;
    private ViewGroup reasons_layout;
    private TextView comment_view;
    private View send_button;
    private View progress_frame;

    /**
     * Subscriptions to the view model subjects, kept so they can be disposed on re-subscribe and
     * on detach.
     */
    private Disposable observer_get_subject;
    private Disposable observer_post_subject;

    public FeedbackProductDialog(Activity context, long invoice_id, int product_id, String product_name, String product_small_img) {
        super(context);
        // The view model comes from the application object, so it outlives this dialog and its
        // subjects can carry results meant for other dialogs.
        this.feedbackVM = ((NLApp)context.getApplication()).getFeedbackVM();
        this.invoice_id = invoice_id;
        this.product_id = product_id;
        this.product_name = product_name;
        this.product_small_img = product_small_img;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback_product);
        String[] star_descriptions = getContext().getResources()
                .getStringArray(R.array.feedback_star_descriptions);

        product_title_view = findViewById(R.id.product_title_view);
        image_view = findViewById(R.id.image_view);
        stars_layout = findViewById(R.id.stars_layout);
        stars_description = findViewById(R.id.stars_description);
        reasons_block = findViewById(R.id.reasons_block);
        reasons_layout = findViewById(R.id.reasons_layout);
        comment_view = findViewById(R.id.comment_view);
        send_button = findViewById(R.id.send_button);
        progress_frame = findViewById(R.id.progress_frame);
        progress_frame.setVisibility(View.VISIBLE);

        // init data
        feedbackVM.getProductFeedback(invoice_id);
        product_title_view.setText(product_name);
        // fit() scales the image to image_view's measured bounds.
        Picasso.get()
                .load(NLUrls.getValidUrl(getContext(), product_small_img))
                .fit()
                .into(image_view);

        progress_frame.setVisibility(View.GONE);

        // start logic
        int star_count = stars_layout.getChildCount();
        // The star index is zero-based. Tapping the fourth child gives 3, selects children 0 to 3
        // and hides the reasons, while indexes 0 to 2 (ratings one to three) show them.
        // star_descriptions needs an entry for every star child.
        View.OnClickListener on_click_star = star -> {
            int selected_star = stars_layout.indexOfChild(star);
            stars_description.setText(star_descriptions[selected_star]);
            send_button.setEnabled(true);
            for(int i = 0; i < star_count; i++)
                stars_layout.getChildAt(i).setSelected(i <= selected_star);
            if (selected_star <= 2) reasons_block.setVisibility(View.VISIBLE);
            else reasons_block.setVisibility(View.GONE);
        };
        for(int i = 0; i < star_count; i++) {
            stars_layout.getChildAt(i).setOnClickListener(on_click_star);
        }


        // Disposing any earlier subscription before subscribing keeps one handler per subject.
        if(observer_get_subject != null) observer_get_subject.dispose();
        observer_get_subject = feedbackVM.product_get_subject.subscribe(feedback -> {
            if(feedback.first == invoice_id) {
                // A null payload means loading failed: a toast is shown and the dialog closes.
                // Otherwise the reason views are rebuilt from the returned choices, replacing any
                // from an earlier result.
                if(feedback.second == null) {
                    Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    reasons_layout.removeAllViews();
                    // create reason views
                    if(feedback.second.extra != null && feedback.second.extra.reason_choices != null)
                        for(FeedbackExtra.ReasonChoice reason : feedback.second.extra.reason_choices) {
                            ReviewReasonView reason_view = new ReviewReasonView(getContext(), null, reason);
                            reasons_layout.addView(reason_view);
                        }
                }
            }
        });
        if(observer_post_subject != null) observer_post_subject.dispose();
        observer_post_subject = feedbackVM.product_post_subject.subscribe(feedback -> {
            // On failure the dialog stays open with its input, so the user can send again. On
            // success it closes.
            if(feedback.first == invoice_id) {
                progress_frame.setVisibility(View.GONE);
                if(feedback.second == null)
                    Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG).show();
                else
                    dismiss();
            }
        });
        send_button.setOnClickListener(view -> {
            // Reasons are sent only while the reasons block is visible, that is for ratings of
            // three or less; otherwise null is sent.
            feedbackVM.postProductFeedback(invoice_id, new FeedbackProductRequest(product_id,
                    getStar(),
                    reasons_block.getVisibility() == View.VISIBLE ? getReasons() : null,
                    comment_view.getText().toString(),
                    null));
            progress_frame.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Counts the unbroken run of selected stars from the left. After a tap on index 3 this gives
     * 4, the tapped index plus one. With nothing selected it returns 0.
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

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(observer_get_subject != null) observer_get_subject.dispose();
        if(observer_post_subject != null) observer_post_subject.dispose();
    }
}
