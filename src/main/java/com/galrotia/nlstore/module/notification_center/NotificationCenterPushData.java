package com.galrotia.nlstore.module.notification_center;

import com.galrotia.nlstore.push_notifications.PushData;

import java.io.Serializable;

public class NotificationCenterPushData implements Serializable, PushData {
    public final Notification notification;

    public NotificationCenterPushData(Notification notification) {
        this.notification = notification;
    }

    @Override
    public boolean is_valid() {
        // A push is accepted only with a positive id and non-null user_id, title, content and
        // type. type_title is optional.
        return notification != null
                && notification.id > 0
                && notification.user_id != null
                && notification.title != null
                && notification.content != null
                && notification.type != null;
    }

    /**
     * This is a separate class from notification_center.Notification: the push payload uses
     * content and type_title in place of body and type_display.
     */
    public static class Notification implements Serializable {
        public final long id;
        public final String user_id;
        public final String title;
        public final String type_title;
        public final String content;
        public final String type;

        public Notification(long id, String user_id, String title, String type_title, String content, String type) {
            this.id = id;
            this.user_id = user_id;
            this.title = title;
            this.type_title = type_title;
            this.content = content;
            this.type = type;
        }
    }
}
