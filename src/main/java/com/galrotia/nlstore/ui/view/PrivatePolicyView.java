/*
 * Checkbox with a text label for agreeing to the privacy policy. A tap on any link in the label
 * opens PrivacyPolicyActivity whatever its URL. The checkbox state and listener are exposed to the
 * host screen.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.activity.PrivacyPolicyActivity;
import com.galrotia.nlstore.utils.TextViewLinkHandler;

public class PrivatePolicyView extends FrameLayout {

    private CompoundButton check;
    private TextView       text;

    public PrivatePolicyView(@NonNull Context context) {
        this(context, null);
    }

    public PrivatePolicyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_private_policy, this);
        check = (CompoundButton) findViewById(R.id.check);
        text = (TextView) findViewById(R.id.text);

        text.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(URLSpan link_span) {
                context.startActivity(new Intent(getContext(), PrivacyPolicyActivity.class));
            }
        });
    }

    /**
     * The checkbox keeps a single listener, so this replaces any earlier one.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        check.setOnCheckedChangeListener(l);
    }

    /**
     * Reads the live state, so callers can check agreement at submit time without a listener.
     */
    public boolean isChecked() {
        return check.isChecked();
    }
}
