package com.galrotia.nlstore.module.mindbox;

import java.io.Serializable;

/**
 * Body of the Azure Notification Hubs installation PUT: this installation's id and its FCM token
 * as the push channel. Hubs API 2015-01 names FCM devices with the "gcm" platform.
 */
public class AzureRequest implements Serializable {
    public final String installationId;
    /**
     * This is a constant field, so every instance sends the same platform value.
     */
    public final String platform = "gcm";
    public final String pushChannel;

    /**
     * The token parameter goes into pushChannel under the name the body uses.
     */
    public AzureRequest(String installationId, String fcm_token) {
        this.installationId = installationId;
        this.pushChannel = fcm_token;
    }
}
