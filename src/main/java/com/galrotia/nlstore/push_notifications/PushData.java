package com.galrotia.nlstore.push_notifications;

import android.net.Uri;

/**
 * A received push as the app passes it around (NLFirebaseMessagingService.push_data_subject).
 * Each kind implements only what it has: MindBoxPushData the texts, link, key and JSON;
 * NotificationCenterPushData the validity check. The defaults stand for "not present".
 */
public interface PushData {
    /**
     * False when the payload lacks what its kind needs; a kind without a check is always valid.
     */
    default boolean is_valid() { return true; }

    /**
     * Every default returns null, so a missing title, text or link must be handled by the caller.
     */
    default String getTitle() { return null; }

    default String getDescription() { return null; }

    /**
     * Null when the push has no link to open.
     */
    default Uri getClickUri() { return null; }

    /**
     * The key the marketing service uses to count clicks on this push.
     */
    default String getUniqueKey() { return null; }

    /**
     * The push as a JSON string, for passing it in an Intent extra.
     */
    default String getJson() { return null; }
}
