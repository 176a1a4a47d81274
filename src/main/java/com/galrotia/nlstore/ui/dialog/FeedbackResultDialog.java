/*
 * Shows the outcome of a feedback submission. The contact flag chooses between two description
 * texts, OK simply closes the dialog, and a history link appears only when a ShowHistory callback
 * is supplied.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galrotia.nlstore.R;

public class FeedbackResultDialog extends Dialog {

    private final boolean contact;
    private final ShowHistory showHistory;

    public interface ShowHistory {
        void showHistory();
    }

    /**
     * contact picks which description is shown. showHistory may be null, which hides the history
     * link.
     */
    public FeedbackResultDialog(Context context, boolean contact, ShowHistory showHistory) {
        super(context);
        this.contact = contact;
        this.showHistory = showHistory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback_result);

        View description_default_view = findViewById(R.id.description_default_view);
        View description_contact_view = findViewById(R.id.description_contact_view);
        View ok_button = findViewById(R.id.ok_button);
        View show_history_view = findViewById(R.id.show_history_view);

        description_default_view.setVisibility(contact ? View.GONE : View.VISIBLE);
        description_contact_view.setVisibility(contact ? View.VISIBLE : View.GONE);

        ok_button.setOnClickListener(view -> dismiss());

        if(showHistory != null) {
            show_history_view.setVisibility(View.VISIBLE);
            // The callback runs before dismiss, so the caller reacts while this dialog is still
            // open.
            show_history_view.setOnClickListener(view -> {
                showHistory.showHistory();
                dismiss();
            });
        } else show_history_view.setVisibility(View.GONE);
    }
}
