package com.galrotia.nlstore.module.notification_center;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds a paged notification list that grows with each fetch. url points to the next page, and
 * becomes null after the last page.
 */
public class NotificationCenterVM {
    private static final String LOG_TAG = "NOTIFICATION_CENTER_VM";

    private String url = "https://shop.example/catalog/mobileapp/notifications/user-notifications/?page=1";

    private final NLApi api;
    private final NLApp app;

    private final ArrayList<Notification> notifications = new ArrayList<>();
    private final MutableLiveData<Integer> count_ld = new MutableLiveData<>();
    private final MutableLiveData<Boolean> event_ld = new MutableLiveData<>();

    public NotificationCenterVM(NLApp app) {
        this.app = app;
        api = app.getNlApi();
    }

    /**
     * Resets to page 1 and clears local state. Both executors are cancelled before the fetches
     * restart, so responses from the old pages are not appended to the new list.
     */
    public void refresh() {
        this.url = "https://shop.example/catalog/mobileapp/notifications/user-notifications/?page=1";
        notifications.clear();
        count_ld.postValue(0);
        event_ld.postValue(null);
        notifications_executor.cancel();
        count_executor.cancel();
        fetch_notifications();
        fetch_count();
    }

    public void fetch_notifications() {
        // A null url means the last page has already been loaded, so there is nothing more to
        // fetch.
        if(url == null) {
            Log.e(LOG_TAG, "url is null!!");
            return;
        }

        notifications_executor.start(api.getNotifications(url), false);
    }

    public boolean progress_notifications() {
        return notifications_executor.progress();
    }

    public void fetch_count() {
        count_executor.start(api.getNotificationsUnreadCount(), false);
    }

    /**
     * Static and fire-and-forget: the result is only logged, and failures are not retried.
     */
    public static void mark_received(NLApi api, long id, String receipt) {
        api.markNotificationReceived(id, receipt).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String str = "";

                try {
                    // A null body or a read error leaves str empty; the exception is swallowed.
                    str = response.body().string();
                } catch (Exception ignored) {

                }

                Log.d(LOG_TAG, "markNotificationReceived: code=" + response.code() + ", response=" + str);

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(LOG_TAG, "markNotificationReceived: error=" + t.toString());
            }
        });
    }

    private final CallExecutor<UserNotificationsResponse> notifications_executor = new CallExecutor<UserNotificationsResponse>() {
        @Override
        protected void onStart() {
            event_ld.postValue(null);
        }

        @Override
        protected void onResponse(Call<UserNotificationsResponse> call, Response<UserNotificationsResponse> response) {
            UserNotificationsResponse body = response.body();
            if(body != null) {
                // Each page is appended. The list is cleared only in refresh().
                if(body.results != null) notifications.addAll(body.results);
                // body.next becomes null after the final page, which stops further
                // fetch_notifications() calls.
                url = body.next;
                // event_ld is true on a loaded page and false on an empty body or a failure. It is
                // reset to null when a fetch starts.
                event_ld.postValue(true);
            }
            else {
                event_ld.postValue(false);
            }
        }

        @Override
        protected void onFailure(Call<UserNotificationsResponse> call, Throwable t) {
            event_ld.postValue(false);
            Log.e(LOG_TAG, "notifications_executor, error: " + t.getMessage());
        }
    };

    private final CallExecutor<UserNotificationsCountResponse> count_executor = new CallExecutor<UserNotificationsCountResponse>() {
        @Override
        protected void onStart() {

        }

        @Override
        protected void onResponse(Call<UserNotificationsCountResponse> call, Response<UserNotificationsCountResponse> response) {
            UserNotificationsCountResponse body = response.body();
            // Posts null when the response has no body. A failed request leaves the previous count
            // unchanged.
            count_ld.postValue(body != null ? body.count : null);
        }

        @Override
        protected void onFailure(Call<UserNotificationsCountResponse> call, Throwable t) {

        }
    };

    public LiveData<Integer> count_ld() {
        return count_ld;
    }

    public LiveData<Boolean> event_ld() {
        return event_ld;
    }

    /**
     * This returns the live list itself, which is changed later by appends and by refresh().
     */
    public ArrayList<Notification> notifications() {
        return notifications;
    }
}
