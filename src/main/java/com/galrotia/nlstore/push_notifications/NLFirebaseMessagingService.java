/*
 * Receives Firebase push messages and turns them into system notifications. A Pushwoosh message
 * with a valid "u" payload for the signed-in user is published on push_data_subject, may be marked
 * received through the API, and is shown on the high-importance channel under its own id. Any
 * other Pushwoosh message goes to the Pushwoosh helper. Every other message is parsed as
 * MindBoxPushData and saved to prefs. A review push with a live observer is handed to that
 * observer; otherwise the message is shown under one fixed id, after an optional image load on the
 * main thread. onCreate creates the channels that both paths post to, and new tokens go to both
 * Pushwoosh and Mindbox.
 */
package com.galrotia.nlstore.push_notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cloud.mindbox.mobile_sdk.Mindbox;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.devices.DevicesVM;
import com.galrotia.nlstore.module.mindbox.MindBoxPushData;
import com.galrotia.nlstore.module.notification_center.NotificationCenterPushData;
import com.galrotia.nlstore.module.notification_center.NotificationCenterVM;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.ui.activity.SplashActivity;
import com.pushwoosh.firebase.PushwooshFcmHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.subjects.PublishSubject;

import java.util.Map;

public class NLFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "NL_FCM_SERVICE";

    public static final String NOTIFICATION_CENTER_PUSH = "NOTIFICATION_CENTER_PUSH";
    public static final String MIND_BOX_PUSH_DATA = "MIND_BOX_PUSH_DATA";

    public static final String NOTIFICATION_CENTER_TAG = "notification_center_tag";
    private static final String service_channel_id = "service_channel_id";
    private static final String notification_center_channel_id = "notification_center_channel_id";
    private static final CharSequence service_channel_name = "Service";
    private static final CharSequence notification_center_channel_name = "Notification center";
    /**
     * A fixed id, so each notification from the non-Pushwoosh path replaces the one before it. The
     * same value is also the pending intent request code.
     */
    public static final int REVIEW_NOTIFICATION_ID = 4568756;

    /**
     * Static and shared app-wide. A PublishSubject delivers only to observers present at emission
     * time, which is why the review branch checks hasObservers before relying on it.
     */
    public static final PublishSubject<PushData> push_data_subject = PublishSubject.create();

    private NLApp app;
    private NotificationManager notificationManager;
    private int color;
    /**
     * Kept in a field because Picasso holds targets weakly; a local target could be collected
     * before the bitmap arrives. Each image message overwrites it.
     */
    private Target image_target;

    @Override
    public void onCreate() {
        super.onCreate();

        app = (NLApp) getApplication();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later; on older versions the channel ids
        // passed to the builders are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel_service = new NotificationChannel(
                service_channel_id,
                service_channel_name,
                NotificationManager.IMPORTANCE_DEFAULT);
            channel_service.enableLights(true);
            channel_service.setLightColor(Color.RED);
            channel_service.enableVibration(true);
            channel_service.setDescription("Service messages channel");
            channel_service.setShowBadge(true);
            notificationManager.createNotificationChannel(channel_service);

            final NotificationChannel channel_service_notification_center = new NotificationChannel(
                notification_center_channel_id,
                notification_center_channel_name,
                NotificationManager.IMPORTANCE_HIGH);
            channel_service_notification_center.enableLights(true);
            channel_service_notification_center.setLightColor(Color.RED);
            channel_service_notification_center.enableVibration(true);
            channel_service_notification_center.setDescription("Notification center messages channel");
            channel_service_notification_center.setShowBadge(true);
            notificationManager.createNotificationChannel(channel_service_notification_center);
        }

        // Accent colour shared by both notification builders.
        color = getResources().getColor(R.color.orange_dark);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        final Map<String, String> data = remoteMessage.getData();
        Log.d(LOG_TAG, "NEW MESSAGE (data): " + data);


        if (PushwooshFcmHelper.isPushwooshMessage(remoteMessage)) {
            Log.d(LOG_TAG, "It's Pushwoosh Message");
            try {
                // notification center push (PUSHWOOSH)

                final String u = data.get("u");
                // Every exception thrown in this try lands in the catch, which hands the message
                // to Pushwoosh's default handling. Throwing is how non-notification-center
                // messages fall through.
                if (u == null)
                    throw new Exception("It is not Notification Center message ? it has no u-object");

                final NotificationCenterPushData pushdata = NLApp.gson.fromJson(u, NotificationCenterPushData.class);
                if (pushdata == null || !pushdata.is_valid())
                    throw new Exception("It is not Notification Center message ? u-object is not valid");

                final Profile profile = app.getUserVM().profile();
                // A push addressed to another user, or arriving while signed out, is not shown
                // through this path.
                if (profile == null || !profile.isSameId(pushdata.notification.user_id))
                    throw new Exception("Notification Center push for no active user (disabled)");


                // Emitted before the enabled check, so in-app observers receive it even when the
                // channel is switched off.
                push_data_subject.onNext(pushdata);
                // The server is told the notification was received only when it can actually
                // appear, meaning app notifications are on and the channel is not blocked.
                if (areNotificationsEnabled(notification_center_channel_id)) {
                    NotificationCenterVM.mark_received(app.getNlApi(), pushdata.notification.id, DevicesVM.device_id);
                }

                final Intent mainIntent = new Intent(this, SplashActivity.class);
                mainIntent.putExtra(NOTIFICATION_CENTER_PUSH, true);

                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notification_center_channel_id)
                        .setSmallIcon(R.drawable.nlstore_notification_icon)
                        .setColor(color)
                        .setContentTitle(pushdata.notification.title)
                        .setContentText(pushdata.notification.content)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ?
                                NotificationCompat.PRIORITY_HIGH : NotificationManager.IMPORTANCE_HIGH);

                // The notification's id as request code keeps each notification's own pending intent.
                mBuilder.setContentIntent(PendingIntent.getActivity(this, (int) pushdata.notification.id, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // Tag plus the id narrowed to int: pushes with different ids stack, and a repeated
                // id replaces the earlier notification.
                notificationManager.notify(NOTIFICATION_CENTER_TAG, (int) pushdata.notification.id, mBuilder.build());


            } catch (Exception e) {
                Log.e(LOG_TAG, "Pushwoosh Message exception: " + e.getMessage());

                // standart pushwoosh message
                PushwooshFcmHelper.onMessageReceived(this, remoteMessage);
            }
            // Pushwoosh messages never reach the Mindbox path below.
            return;
        }



        Log.d(LOG_TAG, "data = " + data);
        final MindBoxPushData push_data = new MindBoxPushData(data);
        // Saved before the review check, so the data is stored even when it goes only to the
        // subject and no notification is posted.
        NLPrefs.writeReviewPush(this, push_data);

        // если этот пуш оказался пушем для отзыва и в данный момент есть активная подписка на push_data_subject - через эту подписку отправим данные для отзыва
        if (push_data.is_review()) {
            // With no observer, a review push falls through and is shown like any other
            // notification.
            if (push_data_subject.hasObservers()) {
                push_data_subject.onNext(push_data);
                return;
            }
        }





        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, service_channel_id)
                .setSmallIcon(R.drawable.nlstore_notification_icon)
                .setColor(color)
                .setContentTitle(push_data.getTitle())
                .setContentText(push_data.getDescription())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ?
                        NotificationCompat.PRIORITY_HIGH : NotificationManager.IMPORTANCE_HIGH);

        final Intent resultIntent = new Intent(this, SplashActivity.class);

        // анализирую пушку
        try {
            // If getJson fails, the intent has no push extra, but the notification is still shown.
            resultIntent.putExtra(MIND_BOX_PUSH_DATA, push_data.getJson());
        } catch (Exception e) {
            Log.e(LOG_TAG, "push data clickUri: " + e.getMessage());
            e.printStackTrace();
        }


        final String img_url = data.get("imageUrl");
        Log.d(LOG_TAG, "img_url = " + img_url);

        // Without an image URL the notification is shown at once. With one, it is shown only from
        // a target callback, on success or failure.
        if ((img_url != null) && !img_url.isEmpty()) {

            // The builder and intent are captured by the callbacks, so the notification is built
            // only after loading ends.
            image_target = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d(LOG_TAG, "onBitmapLoaded(): bitmap bytes = " + bitmap.getByteCount() + " from " + from.name());
                    // Shows the bitmap when expanded; bigLargeIcon(null) hides the large icon in
                    // that state.
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
                    show_review_notification(resultIntent, mBuilder);
                    Log.d(LOG_TAG, "notification img success??");
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // A failed load still shows the notification, only without the picture.
                    show_review_notification(resultIntent, mBuilder);
                    Log.e(LOG_TAG, "onBitmapFailed()");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    Log.w(LOG_TAG, "onPrepareLoad()");
                }
            };

            // loading image must be in UI thread
            new Handler(getMainLooper()).post(() -> Picasso.get().load(img_url).into(image_target));

        } else {
            show_review_notification(resultIntent, mBuilder);
        }

    }

    /**
     * FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of the earlier pending
     * intent with this push's data. Posting under the same fixed id replaces the earlier
     * notification.
     */
    private void show_review_notification(Intent intent, NotificationCompat.Builder notification_builder) {
        notification_builder.setContentIntent(PendingIntent.getActivity(this, REVIEW_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationManager.notify(REVIEW_NOTIFICATION_ID, notification_builder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "NEW TOKEN: " + token);
        // Both push SDKs share the single FCM token, so each must receive every refresh.
        PushwooshFcmHelper.onTokenRefresh(token);
        Mindbox.INSTANCE.updatePushToken(getApplicationContext(), token);
    }

    /**
     * On API 26 and later this returns true only if app notifications are on and the channel's
     * importance is not IMPORTANCE_NONE. Before 26 only the app-level switch is checked. The
     * channel must already exist, which onCreate ensures for the two ids used here.
     */
    public boolean areNotificationsEnabled(String channel_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8+
            boolean enabled = notificationManager.areNotificationsEnabled();
            if (!enabled) {
                //Notifications disabled
                return false;
            }

            final NotificationChannel channel = notificationManager.getNotificationChannel(channel_id);
            int importance = channel.getImportance();
            if (importance == NotificationManager.IMPORTANCE_NONE) {
                //Notification channel disabled
                return false;
            }

            //Notifications or channel not disabled: proceed
            return true;
        } else {
            // android before 8
            NotificationManagerCompat nmc = NotificationManagerCompat.from(getApplication());
            return nmc.areNotificationsEnabled();
        }
    }
}
