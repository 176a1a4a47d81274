/*
 * Runs a three-step account restore flow: phone entry, then login entry, then confirmation code
 * entry. Only one of the three input blocks is visible at a time. That visibility is the screen
 * state: the submit and back handlers read it to decide what to do. RestoreVM subjects drive the
 * screen through three subscriptions, for the progress overlay, step changes with errors, and the
 * resend countdown. onDestroy disposes all three subscriptions and then resets the shared
 * RestoreVM.
 */
package com.galrotia.nlstore.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.restore.RestoreVM;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class LoginRestoreActivity extends AppCompatActivity {

    private NLApp app;
    private RestoreVM restoreVM;

    private Disposable progress_disposable;
    private Disposable state_disposable;
    private Disposable timer_disposable;

    private View progress_frame;
    private View back_button;

    private View phone_block;
    private EditText phone_field;
    private TextView phone_error;

    private View login_block;
    private EditText login_field;
    private TextView login_error;

    private View code_block;
    private EditText code_field;
    private TextView code_error;

    private View submit_button;
    private View cancel_button;

    private View repeat_button;
    private View trouble_block;
    private TextView timer_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_restore);

        back_button             = findViewById(R.id.back_button);

        phone_block             = findViewById(R.id.phone_block);
        phone_field             = findViewById(R.id.phone_field);
        phone_error             = findViewById(R.id.phone_error);

        login_block             = findViewById(R.id.login_block);
        login_field             = findViewById(R.id.login_field);
        login_error             = findViewById(R.id.login_error);

        code_block              = findViewById(R.id.code_block);
        code_field              = findViewById(R.id.code_field);
        code_error              = findViewById(R.id.code_error);

        submit_button           = findViewById(R.id.submit_button);
        cancel_button           = findViewById(R.id.cancel_button);

        trouble_block           = findViewById(R.id.trouble_block);
        repeat_button           = findViewById(R.id.repeat_button);
        timer_view              = findViewById(R.id.timer_view);

        progress_frame          = findViewById(R.id.progress_frame);

        app = (NLApp) getApplication();

        restoreVM = app.getRestoreVM();

        if (progress_disposable != null) progress_disposable.dispose();
        progress_disposable = restoreVM.progress_subject.subscribe(show ->
        {
            progress_frame.setVisibility(show ? View.VISIBLE : View.GONE);
        });

        // Closing the success dialog in any way ends the activity, because the dismiss listener
        // also calls finish; outside taps cannot close it.
        final Dialog ok_dialog = new Dialog(this);
        ok_dialog.setContentView(R.layout.dialog_login_restore_ok);
        ok_dialog.findViewById(R.id.ok_button).setOnClickListener(view ->
        {
            ok_dialog.dismiss();
            finish();
        });

        ok_dialog.setOnDismissListener(dialog ->
        {
            finish();
        });

        ok_dialog.setCanceledOnTouchOutside(false);

        if (state_disposable != null) state_disposable.dispose();
        // Maps each RestoreVM state to a step. PHONE_ERROR and CODE_ERROR both return to the phone
        // step with the error, LOGIN_ERROR shows the login step, and RESTORE_ERROR keeps the code
        // step with its error. CODE_SUCCESS opens the code step without an error. Any other state
        // resets to an empty phone step.
        state_disposable = restoreVM.state_subject.subscribe(state ->
        {
            String error = restoreVM.error();

            switch (state)
            {
                case PHONE_ERROR:
                case CODE_ERROR:
                    show_phone(error, false);
                    break;

                case LOGIN_ERROR:
                    show_login(error, false);
                    break;

                case RESTORE_ERROR:
                    show_code(error, false);
                    break;

                case CODE_SUCCESS:
                    show_code(null, false);
                    break;

                case RESTORE_SUCCESS:
                    ok_dialog.show();
                    break;

                default:
                    show_phone(null, true);
                    break;
            }
        });

        if (timer_disposable != null) timer_disposable.dispose();
        // A positive countdown shows the formatted remaining value and hides the resend button.
        // For example, 30 shows the timer text with 30, while 0 hides the timer and shows the
        // resend button.
        timer_disposable = restoreVM.timer_subject.subscribe(progress ->
        {
            timer_view.setText(String.format(Locale.getDefault(), getString(R.string.login_restore_description_timer), progress));
            repeat_button.setVisibility( progress > 0 ? View.GONE : View.VISIBLE );
            timer_view.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        });

        back_button.setOnClickListener(view -> onBackPressed());
        cancel_button.setOnClickListener(view -> finish());

        // The visible block chooses the action. The login step resends the phone number too:
        // show_login hides the phone block but keeps its text.
        submit_button.setOnClickListener(view ->
        {
            if (phone_block.getVisibility() == View.VISIBLE) {
                restoreVM.request_code(phone_field.getText().toString(), null);

            } else if (login_block.getVisibility() == View.VISIBLE) {
                restoreVM.request_code(phone_field.getText().toString(), login_field.getText().toString());

            } else if (code_block.getVisibility() == View.VISIBLE) {
                restoreVM.confirm_code(code_field.getText().toString());
            }

        });

        repeat_button.setOnClickListener(view ->
        {
            String phone = phone_field.getText().toString();
            String login = login_field.getText().toString();

            // An empty login is sent as null, so a resend from the phone step matches the first
            // phone-only request.
            restoreVM.request_code(phone, login.isEmpty() ? null : login);
        });
    }

    /**
     * Each show_ method shows its own block and clears errors in the hidden blocks. Its own field
     * is cleared only when clear is true. A null error clears that block's error text.
     */
    private void show_phone(String error, boolean clear) {

        phone_block.setVisibility(View.VISIBLE);
        if (clear) phone_field.setText("");

        phone_error.setText(error);

        login_block.setVisibility(View.GONE);
        login_field.setText("");
        login_error.setText(null);

        // Returning to the phone step always empties the login and code fields, so going back and
        // then forward starts those steps blank.
        code_block.setVisibility(View.GONE);
        code_field.setText("");
        code_error.setText(null);

        trouble_block.setVisibility(View.GONE);
    }

    private void show_login(String error, boolean clear) {

        phone_block.setVisibility(View.GONE);
        phone_error.setText(null);

        login_block.setVisibility(View.VISIBLE);
        if (clear) login_field.setText("");

        login_error.setText(error);

        code_block.setVisibility(View.GONE);
        code_field.setText("");
        code_error.setText(null);

        trouble_block.setVisibility(View.GONE);
    }

    private void show_code(String error, boolean clear) {

        phone_block.setVisibility(View.GONE);
        phone_error.setText(null);

        login_block.setVisibility(View.GONE);
        login_error.setText(null);

        code_block.setVisibility(View.VISIBLE);
        if (clear) code_field.setText("");

        code_error.setText(error);

        // The trouble block with the timer and resend button appears only at the code step.
        trouble_block.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {

        // Back from the login or code step returns to the phone step and keeps the typed phone
        // number; only from the phone step does it close the screen.
        if (login_block.getVisibility() == View.VISIBLE || code_block.getVisibility() == View.VISIBLE) {
            show_phone(null, false);
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Subscriptions are disposed before the reset, so any state change the reset causes does
        // not reach this activity's views. The RestoreVM comes from the application object rather
        // than being created here.
        if (progress_disposable != null) progress_disposable.dispose();
        if (state_disposable != null) state_disposable.dispose();
        if (timer_disposable != null) timer_disposable.dispose();

        restoreVM.reset();

        super.onDestroy();
    }
}
