/*
 * Signs a user in and reports the outcome to whichever screen opened it. Boolean extras read from
 * the launching intent decide what happens after sign-in. Button clicks and the password keyboard
 * action pass trimmed credentials to the shared UserVM. The UserVM observable then pushes events
 * back, and each event refreshes the progress overlay and the alert text before the switch acts on
 * it. The subscription made in onCreate is disposed in onDestroy.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.devices.DevicesVM;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.utils.ViewUtils;

import io.reactivex.disposables.Disposable;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String CART_FLAG            = "CART_FLAG";
    public static final String HISTORY_FLAG         = "HISTORY_FLAG";
    public static final String OFFICE_FLAG         = "OFFICE_FLAG";
    public static final String BAA_FLAG             = "BAA_FLAG";
    public static final String ADD_USER_FLAG     = "ADD_USER_FLAG";

    /**
     * Public request-code constants, not used inside this activity.
     */
    public static final int HISTORY_CODE            = 5892;
    public static final int OFFICE_CODE             = 5893;
    public static final int BAA_CODE                = 5894;

    /**
     * Copies of the launch extras, each false when the extra is absent; they are set once in
     * onCreate and read by the click handler and the event subscription.
     */
    boolean cart_flag = false;
    boolean history_flag = false;
    boolean office_flag = false;
    boolean baa_flag = false;
    boolean add_user_flag = false;

    private NLApp nlApp;

    private DevicesVM devicesVM;
    private UserVM userVM;

    private TextView alert_message_view;
    private View progress_frame;

    private View back_button;
    private View sign_in_button;
    private View restore_button;
    private View sign_up_button;

    private View not_sign_button;

    private EditText login_field;
    private EditText password_field;

    private Disposable user_observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cart_flag   = getIntent().getBooleanExtra(CART_FLAG, false);
        history_flag = getIntent().getBooleanExtra(HISTORY_FLAG, false);
        office_flag = getIntent().getBooleanExtra(OFFICE_FLAG, false);
        baa_flag = getIntent().getBooleanExtra(BAA_FLAG, false);
        add_user_flag = getIntent().getBooleanExtra(ADD_USER_FLAG, false);

        nlApp = ((NLApp) this.getApplication());
        nlApp.getAnalyticsVM().screen_view(this, R.string.ga_login_screen);
        nlApp.getAnalyticsVM().auth_form_view();
        userVM = nlApp.getUserVM();
        devicesVM = nlApp.getDevicesVM();
        setContentView(R.layout.activity_login);

        back_button                 = findViewById(R.id.back_button);
        login_field                 = findViewById(R.id.login_field);
        password_field              = findViewById(R.id.password_field);
        sign_in_button              = findViewById(R.id.sign_in_button);
        sign_up_button              = findViewById(R.id.sign_up_button);
        not_sign_button = findViewById(R.id.not_sign_button);
        restore_button = findViewById(R.id.restore_button);

        alert_message_view       = findViewById(R.id.alert_message_view);
        progress_frame              = findViewById(R.id.progress_frame);

        back_button.setOnClickListener(this);
        sign_in_button.setOnClickListener(this);
        sign_up_button.setOnClickListener(this);
        not_sign_button.setOnClickListener(this);
        restore_button.setOnClickListener(this);
        
        // When adding another user the login field stays empty; otherwise it is pre-filled with
        // the last attempted profile id.
        if (!add_user_flag){
	        login_field.setText(userVM.lastTryProfileId());
        }
        // The keyboard action on the password field logs two analytics events, then signs in
        // exactly like the sign-in button; returning true consumes the action.
        password_field.setOnEditorActionListener((v, actionId, event) ->
        {
            
            nlApp.getAnalyticsVM().auth_formPass_input();
            nlApp.getAnalyticsVM().auth_registration_click();
            
            login(v);
            return true;
        });
        
        // Login-field input is logged only when focus leaves the field and more than four
        // characters were typed, e.g. 5 characters fires the event and 4 does not.
        login_field.setOnFocusChangeListener((view, b) -> {
		        if (!b && login_field.getText().length() > 4)
		        nlApp.getAnalyticsVM().auth_formLogin_input();
	        }
        );

        
        password_field.setOnFocusChangeListener((view, b) -> {
        		if(!b && password_field.getText().length() > 4)
        	        nlApp.getAnalyticsVM().auth_formPass_input();
	        }
        );

        
	    // Every event first syncs the overlay and the alert with the UserVM state, so a null alert
	    // hides the view and any non-null alert also logs an error view.
	    user_observer = userVM.getObservable().subscribe(event ->
        {
            progress_frame.setVisibility( userVM.progress() ? View.VISIBLE : View.GONE );

            String alert_message = userVM.alert_message();

            alert_message_view.setText(alert_message);
            alert_message_view.setVisibility(alert_message == null ? View.GONE : View.VISIBLE );

            if (alert_message != null) nlApp.getAnalyticsVM().auth_error_view();

            switch (event) {
                // A successful sign-in only leaves this screen when it was opened from the cart;
                // in every other case the screen waits for PROFILE_UPDATED.
                case SIGN_OK:
                    if (cart_flag) {
                        startActivity(new Intent(this, DeliveryActivity2.class));
                        finish();
                    }
                    break;
                // The three checks run in order and each setResult replaces the previous one, so
                // if several flags are set, BAA wins over OFFICE, which wins over HISTORY. The
                // activity finishes after a profile update even when no result was set.
                case PROFILE_UPDATED:
                    if (history_flag && userVM.profile() != null)
	                    setResult(RESULT_OK, new Intent().putExtra(HISTORY_FLAG, true));

                    if (office_flag && userVM.profile() != null)
		                setResult(RESULT_OK, new Intent().putExtra(OFFICE_FLAG, true));

		            if (baa_flag && userVM.profile() != null)
		                setResult(RESULT_OK, new Intent().putExtra(BAA_FLAG, true));
		            
		            devicesVM.post_device();
		            nlApp.getAnalyticsVM().auth_auth_success();
                    finish();
                    break;
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        if (view == back_button)
        {
            ViewUtils.hideKeyboard(view);
            finish();

        }
        else if (view == sign_in_button)
        {
        	nlApp.getAnalyticsVM().auth_enter_click();
            login(view);
        }

        else if (view == sign_up_button)
        {
            nlApp.getAnalyticsVM().auth_registration_click();
            startActivity(new Intent(this, RegistrationActivity.class));
        }

        else if (view == not_sign_button)
        {
            // From the cart, skipping sign-in continues straight to delivery; otherwise the UserVM
            // unreg call is made and the screen waits for its events.
            if (cart_flag) {
                startActivity(new Intent(this, DeliveryActivity2.class));
                finish();
            } else {
                login();
            }
        }

        else if (view == restore_button)
        {
            startActivity(new Intent(this, LoginRestoreActivity.class));
        }
    }

    /**
     * Both fields are read and trimmed before the password field is cleared, so the cleared text
     * never reaches the UserVM.
     */
    private void login(View view)
    {
        String login_value = login_field.getText().toString().trim();
        String password_value = password_field.getText().toString().trim();

        userVM.login(login_value, password_value);
        password_field.setText(null);

        ViewUtils.hideKeyboard(view);
    }

    private void login()
    {
        userVM.unreg();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Disposing stops UserVM events from touching the views or calling finish after this
        // activity is destroyed.
        super.onDestroy();

        if (user_observer != null) user_observer.dispose();
    }
}
