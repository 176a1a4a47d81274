/*
 * Shows one referral link as a row of its title and address; tapping the row opens the system
 * share chooser, headed by the title, with the address as plain text.
 */
package com.galrotia.nlstore.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.ReferralLink;

/**
 * One of the manager's referral links: its title and address. A tap offers to share the address.
 */
public class OfficeRefLinkView extends FrameLayout {

    public OfficeRefLinkView(@NonNull Activity activity, @NonNull ReferralLink referral_link) {
        super(activity);
        inflate(activity, R.layout.view_office_ref_link, this);
        TextView title_view = findViewById(R.id.title_view);
        TextView link_view = findViewById(R.id.link_view);

        title_view.setText(referral_link.title);
        link_view.setText(referral_link.url);

        // The chooser is started from the activity passed in, not from the view's own context.
        setOnClickListener(v -> {
            // Only the url travels in EXTRA_TEXT; the title is the chooser heading and is not
            // shared.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, referral_link.url);
            activity.startActivity(Intent.createChooser(intent, referral_link.title));
        });
    }
}
