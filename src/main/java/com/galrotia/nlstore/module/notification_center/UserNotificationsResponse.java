package com.galrotia.nlstore.module.notification_center;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the user's notifications. next is the full URL of the following page, null on the
 * last one.
 */
public class UserNotificationsResponse implements Serializable {
    public final List<Notification> results;
    /**
     * To read every page, request next until it is null.
     */
    public final String next;

    public UserNotificationsResponse(List<Notification> results, String next) {
        this.results = results;
        this.next = next;
    }
}
