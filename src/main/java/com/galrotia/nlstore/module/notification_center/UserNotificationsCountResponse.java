package com.galrotia.nlstore.module.notification_center;

import java.io.Serializable;

/**
 * Number of unread notifications; boxed, so a body without it gives null.
 */
public class UserNotificationsCountResponse implements Serializable {
    public final Integer count;

    /**
     * Callers must check for null before unboxing count.
     */
    public UserNotificationsCountResponse(Integer count) {
        this.count = count;
    }
}
