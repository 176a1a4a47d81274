/*
 * Shows one selectable feedback reason as a text label with a check box. A tap anywhere on the row
 * toggles the box, and callers read the selection through isChecked and getReason.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.feedback.FeedbackExtra;

public class ReviewReasonView extends LinearLayout {

    private CompoundButton check_box;
    private TextView text_view;
    private FeedbackExtra.ReasonChoice reason;

    public ReviewReasonView(Context context) {
        this(context, null);
    }

    public ReviewReasonView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public ReviewReasonView(Context context, AttributeSet attrs,
                            FeedbackExtra.ReasonChoice reason) {
        super(context, attrs);

        inflate(context, R.layout.view_review_reason, this);

        check_box = findViewById(R.id.check_box);
        text_view = findViewById(R.id.text_view);

        setReason(reason);

        // The box ignores its own clicks, so each tap reaches only the row listener below and
        // toggles the box exactly once.
        check_box.setClickable(false);

        setOnClickListener((v)->{
            check_box.setChecked(!check_box.isChecked());
        });
    }

    /**
     * Assigning a reason always clears the check, so a reused row starts unselected. A null reason
     * shows empty text.
     */
    public void setReason(FeedbackExtra.ReasonChoice reason) {
        this.reason = reason;
        text_view.setText(reason==null?"":reason.name);
        check_box.setChecked(false);
    }

    public boolean isChecked() {
        return check_box.isChecked();
    }

    public FeedbackExtra.ReasonChoice getReason() { return reason; }
}
