/*
 * Shows one product review with the reviewer's name, city and text, and offers a "more" control
 * when the text is cut off. A long press shares the review text through ViewUtils' share listener.
 * After each layout the last line of the text is checked for ellipsis. If the text is truncated,
 * the control appears, and tapping it raises the line limit and hides the control.
 */
package com.galrotia.nlstore.ui.view;

import android.app.Activity;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.utils.ViewUtils;

public class ReviewView extends LinearLayout {

    private final static String LOG_TAG = "REVIEW_VIEW";

    private final TextView reviewer_name;
    private final TextView reviewer_city;
    private final TextView review_text;
    private final View review_more;


    public ReviewView(Activity activity, String reviewer_name, String reviewer_city, String review_text) {
        super(activity);

        inflate(activity, R.layout.item_product_review, this);

        this.reviewer_name = findViewById(R.id.reviewer_name);
        this.reviewer_city = findViewById(R.id.reviewer_city);
        this.review_text = findViewById(R.id.review_text);
        review_more = findViewById(R.id.review_more);

        this.reviewer_name.setText(reviewer_name);
        this.reviewer_city.setText(reviewer_city);
        this.review_text.setText(review_text);
        setOnLongClickListener(new ViewUtils.LongClickToShareTextListener(activity, R.string.share_text_title_product_comment, review_text));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // getLayout is null until the TextView has been laid out. In that case the control is left
        // unchanged and an error is logged.
        Layout layout = review_text.getLayout();
        if (layout!=null) {
            final int lines = layout.getLineCount();

            // A nonzero ellipsis count on the last line means part of the text is hidden. With 0
            // lines the control is hidden.
            if (lines > 0 && layout.getEllipsisCount(lines-1) > 0) {
                review_more.setVisibility(VISIBLE);
                review_more.setOnClickListener(v -> {
                    // Raising the limit to 50 lines triggers a new layout. If the text then fits,
                    // the next onLayout keeps the control hidden.
                    review_text.setMaxLines(50);
                    review_more.setVisibility(GONE);
                });
            } else {
                review_more.setVisibility(GONE);
            }
        } else {
            Log.e(LOG_TAG, "layout is null!!");
        }
    }
}
