package com.galrotia.nlstore.module.devices;

/**
 * Registers the current device (its push token and a readable name) for the logged-in user.
 */
public class DevicesPostRequest {
    public final String device_id;
    /**
     * Maker and model joined by a space.
     */
    public final String description;

    public DevicesPostRequest(String device_id, String description) {
        this.device_id = device_id;
        this.description = description;
    }
}
