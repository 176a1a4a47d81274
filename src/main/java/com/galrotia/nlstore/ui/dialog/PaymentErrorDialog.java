/*
 * Dialog that reports a failed payment, with an OK button that closes it and an optional
 * description taken from the message string passed to the constructor.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galrotia.nlstore.R;

public class PaymentErrorDialog extends Dialog {

    private Activity activity;
    private String messages;

    public PaymentErrorDialog(@NonNull Activity activity, String messages) {
        super(activity);
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_payment_error);

        findViewById(R.id.ok_button).setOnClickListener(view -> dismiss());

        TextView description_view = (TextView) findViewById(R.id.description_view);
        // Null, empty or whitespace-only messages hide the description with GONE, so it takes no
        // space, and any old text is cleared.
        if (messages != null && !messages.trim().isEmpty()) {
            description_view.setVisibility(View.VISIBLE);
            description_view.setText(messages);
        }
        else {
            description_view.setVisibility(View.GONE);
            description_view.setText("");
        }
    }
}
