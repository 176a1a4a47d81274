/*
 * Builds one device-session row from a DeviceInfo: its description, the session creation date, and
 * a mark shown for the current device. The creation time arrives as a seconds value in text form.
 * It is converted to a formatted date, or shown raw if conversion fails. Rows for other devices
 * open a confirmation dialog on tap, and confirming asks the app's DevicesVM to delete that
 * device. The current device's row has no click action.
 */
package com.galrotia.nlstore.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.devices.DeviceInfo;
import com.galrotia.nlstore.module.devices.DevicesVM;
import com.galrotia.nlstore.utils.DateUtils;

import java.util.Date;
import java.util.Locale;

public class ProfileDeviceView extends FrameLayout {

    private static final String LOG_TAG = "PROFILE_DEVICE_VIEW";

    public ProfileDeviceView(final Activity activity, final DeviceInfo deviceInfo) {
        super(activity);

        inflate(activity, R.layout.view_profile_device, this);

        TextView device_name_view = findViewById(R.id.device_name);
        TextView device_info_view = findViewById(R.id.device_info);
        View mark_view = findViewById(R.id.mark_view);



        // With a null DeviceInfo the inflated layout keeps its default content and gets no click
        // action.
        if (deviceInfo!=null) {
            device_name_view.setText(deviceInfo.description);

            try {
                // created holds seconds as a string. Multiplying by 1000 gives the milliseconds
                // Date expects, so "1500" becomes 1500000.
                long created_millis= Long.parseLong(deviceInfo.created)*1000;
                String current_date_str = DateUtils.DATE_FORMAT.format(new Date(created_millis));
                device_info_view.setText(String.format(Locale.getDefault(), activity.getString(R.string.profile_device_session_created), current_date_str));
            } catch (Exception ex) {
                Log.e(LOG_TAG, "parse exception: "+ex.getMessage());
                device_info_view.setText(String.format(Locale.getDefault(), activity.getString(R.string.profile_device_session_created), deviceInfo.created));
            }

            if (deviceInfo.is_this_device()) {
                mark_view.setVisibility(View.VISIBLE);
                // The current device gets no click action, so it is never offered for deletion
                // from this row.
                setOnClickListener(null);
            } else {
                mark_view.setVisibility(View.GONE);

                // The anonymous listener's fields are initialised once, when the listener is
                // created. The dialog is therefore built a single time per row and reused for
                // every tap.
                setOnClickListener(new OnClickListener() {
                    NLApp app = (NLApp)activity.getApplication();
                    final DevicesVM devicesVM = app.getDevicesVM();
                    // One handler serves both buttons. Only the positive button triggers deletion,
                    // and either button closes the dialog.
                    private final  DialogInterface.OnClickListener dialog_click_listener = (dialog, which) -> {
                        if (which==DialogInterface.BUTTON_POSITIVE) {
                            devicesVM.delete_device(deviceInfo.device_id);
                        }
                        //IGNORE NEGATIVE CLICK!!
                        dialog.dismiss();
                    };
                    private final AlertDialog delete_dialog =
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.profile_device_dialog_title)
                                    .setPositiveButton(R.string.profile_device_dialog_positive,  dialog_click_listener)
                                    .setNegativeButton(R.string.profile_device_dialog_negative,  dialog_click_listener)
                                    .setCancelable(true)
                                    .create();

                    @Override
                    public void onClick(View v) {
                        delete_dialog.show();
                    }
                });

            }
        }
    }
}
