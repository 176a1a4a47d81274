/*
 * Shows the outcome of a successful self-registration. It reads the stored response from the
 * shared UserVM, fills in messages, login and password, and logs a success analytics event. It
 * also listens to UserVM events to show the manager's contact details. Both buttons simply close
 * the screen.
 */
package com.galrotia.nlstore.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.registration.AuthSelfRegisterResponse;

import io.reactivex.disposables.Disposable;

public class RegistrationResultActivity extends AppCompatActivity {

    private View    back_button,
                    continue_button;

    private TextView    messages_view,
                        login_view,
                        password_view;
    private View manager_layout;
    private TextView    manager_view;

    private UserVM  userVM;

    private Disposable profile_observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NLApp app = (NLApp) getApplication();
        userVM    =  app.getUserVM();

        setContentView(R.layout.activity_registration_result);

        back_button     = findViewById(R.id.back_button);
        continue_button = findViewById(R.id.continue_button);

        back_button.setOnClickListener(view -> {
            finish();
        });
        continue_button.setOnClickListener(view -> {
            finish();
        });

        messages_view = (TextView) findViewById(R.id.messages_view);

        login_view    = (TextView) findViewById(R.id.login_view);
        password_view = (TextView) findViewById(R.id.password_view);

        manager_layout = findViewById(R.id.manager_layout);
        manager_view   = (TextView) findViewById(R.id.manager_view);

        // The response may be null; in that case all three fields are given null text.
        AuthSelfRegisterResponse response = userVM.reg_response();

        messages_view.setText(response == null ? null : response.getMessages());
        login_view.setText(response == null ? null : response.login);
        password_view.setText(response == null ? null : response.password);

        app.getAnalyticsVM().reg_reg_success();

        // Only DEFAULT and PROFILE_UPDATED events are handled. The manager block is shown only
        // when the profile has a manager, and nothing here hides it again.
        profile_observer = userVM.getObservable().subscribe(type -> {

            switch (type) {
                case DEFAULT:
                case PROFILE_UPDATED: {

                    Profile profile = userVM.profile();
                    if (profile != null && profile.manager != null) {
                        manager_layout.setVisibility(View.VISIBLE);
                        StringBuilder builder = new StringBuilder();
                        // The id line is always followed by a newline, the full name gets its own
                        // newline only when present, and the mobile comes last. For example, id
                        // "7", no name and mobile "X" give "7\nX".
                        builder.append(profile.manager.id == null ? "" : profile.manager.id).append('\n')
                        .append(profile.manager.full_name == null ? "" : profile.manager.full_name + '\n')
                        .append(profile.manager.mobile == null ? "" : profile.manager.mobile);
                        manager_view.setText(builder);
                    }
                    break;
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (profile_observer != null) {
            profile_observer.dispose();
        }
        super.onDestroy();
    }

}
