/*
 * Both buttons close the dialog. The action button then asks the hosting MainActivity to show its
 * worldwide info tab.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.activity.MainActivity;

/**
 * Short note on worldwide delivery. Its action button opens the info screen on the worldwide tab
 * inside MainActivity.
 */
public class WWInfoDialog extends Dialog {

    /**
     * Kept only for the action button's navigation.
     */
    private Activity activity;

    public WWInfoDialog(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ww_info);

        findViewById(R.id.ok_button).setOnClickListener(view -> dismiss());
        findViewById(R.id.action_button).setOnClickListener(view -> {
            dismiss();
            // Hosted by any other activity, the action button only closes the dialog.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).goInfoFragmentWW();
            }
        });
    }
}
