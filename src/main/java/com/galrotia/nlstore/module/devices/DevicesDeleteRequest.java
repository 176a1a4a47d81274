package com.galrotia.nlstore.module.devices;

/**
 * Ends the session of one device of the logged-in user.
 */
public class DevicesDeleteRequest {
    /**
     * The push token of the device whose session ends. It can belong to another device than this
     * one.
     */
    public final String device_id;

    public DevicesDeleteRequest(String device_id) {
        this.device_id = device_id;
    }
}
