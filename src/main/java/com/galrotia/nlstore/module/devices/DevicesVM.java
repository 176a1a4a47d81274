package com.galrotia.nlstore.module.devices;

import android.os.Build;
import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import io.reactivex.subjects.PublishSubject;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps the backend's list of the user's devices up to date. A device is identified by its
 * Firebase push token, which is also sent when a notification is marked as received.
 */
public class DevicesVM extends ViewModel {

    private static final String LOG_TAG = "DEVICES_VM";

    /**
     * Push token of this device; null until post_device has obtained it.
     */
    public static String device_id;

    private final NLApi api;

    /** Emits when a delete has been answered, so that a shown device list is asked again. */
    public final PublishSubject<Boolean> deleted = PublishSubject.create();

    /**
     * The result is only logged. A failed registration is not retried, and device_id stays set.
     */
    private final CallExecutor<DeviceInfo> post_executor = new CallExecutor<DeviceInfo>() {
        @Override
        protected void onStart() {
        }

        @Override
        protected void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
            if (response.isSuccessful())
                Log.d(LOG_TAG, "post_device is SUCCESSFUL");
            else
                Log.e(LOG_TAG, "post_device is FAILED: " + response.code());
        }

        @Override
        protected void onFailure(Call<DeviceInfo> call, Throwable t) {
            Log.e(LOG_TAG, "post_device is FAILED: " + t.getMessage());
        }
    };

    /**
     * The answer's device list is ignored. Only whether the delete succeeded is passed on.
     */
    private final CallExecutor<List<DeviceInfo>> delete_executor = new CallExecutor<List<DeviceInfo>>() {
        @Override
        protected void onStart() {
        }

        @Override
        protected void onResponse(Call<List<DeviceInfo>> call, Response<List<DeviceInfo>> response) {
            if (response.isSuccessful())
                Log.d(LOG_TAG, "delete_device is SUCCESSFUL");
            else
                Log.e(LOG_TAG, "delete_device is FAILED: " + response.code());
            // Emits false on an error status too, so a shown list is asked for again either way. A
            // network failure emits nothing.
            deleted.onNext(response.isSuccessful());
        }

        @Override
        protected void onFailure(Call<List<DeviceInfo>> call, Throwable t) {
            Log.e(LOG_TAG, "delete_device is FAILED: " + t.getMessage());
        }
    };

    public DevicesVM(NLApp app) {
        this.api = app.getNlApi();
    }

    /**
     * Gets the push token, remembers it as device_id and posts it with the device's name. Without a
     * token nothing is posted.
     */
    public void post_device() {
        // getToken completes later. device_id is set only inside this listener, so is_this_device
        // is false until then.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                Log.e(LOG_TAG, "getToken failed", task.getException());
                return;
            }

            // Set before the post, so device_id holds the token even when the post fails.
            device_id = task.getResult();
            post_executor.start(api.postDevices(new DevicesPostRequest(device_id, Build.MANUFACTURER + " " + Build.MODEL)), true);
        });
    }

    public void delete_device(String device_id) {
        // This parameter hides the static device_id, so the token sent is the given one, not
        // necessarily this device's.
        delete_executor.start(api.deleteDevices(new DevicesDeleteRequest(device_id)), true);
    }

}
