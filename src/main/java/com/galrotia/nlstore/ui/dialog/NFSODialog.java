/*
 * Dialog from layout dialog_nfso with an OK button that only closes it and an action button that
 * leads to the contacts screen of MainActivity. When the host is already MainActivity it switches
 * fragments in place. Otherwise it starts MainActivity in a fresh task, with an extra asking it to
 * open contacts.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.activity.MainActivity;

public class NFSODialog extends Dialog {

    private Activity activity;

    public NFSODialog(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_nfso);

        findViewById(R.id.ok_button).setOnClickListener(view -> dismiss());
        findViewById(R.id.action_button).setOnClickListener(view -> {
            if (activity instanceof MainActivity) {
                dismiss();
                ((MainActivity) activity).goContactsFragment(true);
            }
            else {
                dismiss();
                Intent intent = new Intent(activity, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK finishes every activity in the current task,
                // including the one that showed this dialog.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("tag_contacts_shops", true);
                activity.startActivity(intent);
            }
        });
    }
}
