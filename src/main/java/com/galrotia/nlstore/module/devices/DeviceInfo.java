package com.galrotia.nlstore.module.devices;

import java.io.Serializable;

/**
 * One session of the user's account on a device, as the device endpoint lists it.
 */
public class DeviceInfo implements Serializable {
    /**
     * The device's push token, the same value DevicesVM posts for this device.
     */
    public String device_id;
    /**
     * The readable name that DevicesVM posts: maker and model joined by a space.
     */
    public String description;
    /**
     * Creation time in seconds since the epoch, as a string.
     */
    public String created;

    /**
     * True for the row of the device the app runs on. False until DevicesVM knows this device's
     * id.
     */
    public boolean is_this_device() {
        // Compares with the static token. Rows listed before post_device has finished all show as
        // other devices.
        return device_id != null && device_id.equals(DevicesVM.device_id);
    }
}
