/*
 * Shows the saved accounts from UserVM and, for the signed-in account, its device sessions fetched
 * through the API. Two RxJava subscriptions drive the screen. UserVM events rebuild the account
 * rows and refetch devices, and each DevicesVM.deleted emission refetches devices. The fetch runs
 * through a CallExecutor, whose success and failure both end in set_devices. onDestroy disposes
 * both subscriptions and cancels the executor.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.devices.DeviceInfo;
import com.galrotia.nlstore.module.user.UserCookie;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.ui.view.ProfileDeviceView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The saved accounts: tap one to switch to it, remove one, or add another through LoginActivity
 * (ADD_USER_FLAG). The signed-in account's device sessions are listed below; tapping another
 * device's row offers to end that session.
 */
public class ProfileListActivity extends AppCompatActivity {

    private static final String LOG_TAG = "PROFILE_LIST_A";

    private UserVM userVM;
    /**
     * Both subscriptions are made in onCreate and disposed in onDestroy.
     */
    private Disposable user_observer;
    private Disposable deleted_observer;

    private ViewGroup profiles_layout;
    private View devices_title;
    private ViewGroup devices_layout;
    private View progress_frame;

    /**
     * Success and failure both redraw the device section. A failure passes null, and so does a
     * response without a body, which hides the section instead of leaving stale rows.
     */
    private final CallExecutor<List<DeviceInfo>> devices_executor = new CallExecutor<List<DeviceInfo>>() {
        @Override
        protected void onStart() {
        }

        @Override
        protected void onResponse(Call<List<DeviceInfo>> call, Response<List<DeviceInfo>> response) {
            set_devices(response.body());
        }

        @Override
        protected void onFailure(Call<List<DeviceInfo>> call, Throwable t) {
            Log.e(LOG_TAG, "getDevices: " + t.getMessage());
            set_devices(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);

        userVM = ((NLApp) getApplication()).getUserVM();

        profiles_layout = findViewById(R.id.profiles_layout);
        devices_title = findViewById(R.id.devices_title);
        devices_layout = findViewById(R.id.devices_layout);
        progress_frame = findViewById(R.id.progress_frame);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        findViewById(R.id.add_user_button).setOnClickListener(v ->
                startActivity(new Intent(this, LoginActivity.class).putExtra(LoginActivity.ADD_USER_FLAG, true)));

        // Each emission reloads the sessions, so a device whose session was ended drops out of the
        // list.
        deleted_observer = ((NLApp) getApplication()).getDevicesVM().deleted.subscribe(ok -> fetch_devices());

        // The first event is DEFAULT, which draws the screen.
        user_observer = userVM.getObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            // The progress overlay follows userVM.progress() on every event, including events the
            // switch below ignores.
            progress_frame.setVisibility(userVM.progress() ? View.VISIBLE : View.GONE);
            switch (event) {
                case DEFAULT:
                case PROFILE_UPDATED:
                case PROFILE_FAILED:
                case LOGOUT:
                    set_profiles();
                    fetch_devices();
                    break;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (user_observer != null)
            user_observer.dispose();
        deleted_observer.dispose();
        devices_executor.cancel();
        super.onDestroy();
    }

    private void set_profiles() {
        // The rows are rebuilt from scratch each time, so each listener captures the user and
        // active state of the current list.
        profiles_layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (UserCookie user : userVM.get_user_cookie_list()) {
            View row = inflater.inflate(R.layout.item_profile, profiles_layout, false);
            ((TextView) row.findViewById(R.id.name_view)).setText(user.user_name);
            ((TextView) row.findViewById(R.id.id_view)).setText(user.user_id);

            // Computed when the row is built; the active account gets the mark and no click
            // listener.
            boolean active = userVM.is_active_user(user.user_id);
            row.findViewById(R.id.mark_view).setVisibility(active ? View.VISIBLE : View.GONE);
            // The active account is left by logging out; another one is just forgotten.
            row.findViewById(R.id.delete_button).setOnClickListener(v -> {
                if (active) {
                    userVM.logout();
                } else {
                    // Forgetting an account raises no user event here, so the list is redrawn
                    // directly.
                    userVM.delete_user_cookie(user.user_id);
                    set_profiles();
                }
            });
            row.setOnClickListener(active ? null : v -> userVM.choose_user(user));

            profiles_layout.addView(row);
        }
    }

    private void fetch_devices() {
        // Without a profile (after logout, say), a pending call is cancelled so its late response
        // cannot refill the section, and the section is cleared.
        if (userVM.profile() == null) {
            devices_executor.cancel();
            set_devices(null);
        } else {
            devices_executor.start(((NLApp) getApplication()).getNlApi().getDevices(), true);
        }
    }

    private void set_devices(List<DeviceInfo> devices) {
        devices_layout.removeAllViews();
        // A null or empty list hides the section title along with the rows.
        boolean has_devices = devices != null && !devices.isEmpty();
        devices_title.setVisibility(has_devices ? View.VISIBLE : View.GONE);
        if (has_devices)
            for (DeviceInfo device : devices)
                devices_layout.addView(new ProfileDeviceView(this, device));
    }
}
