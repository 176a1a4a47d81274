package com.galrotia.nlstore.module.mindbox;

import android.content.Context;

import java.io.Serializable;

/**
 * Body of the register-and-subscribe call: only this installation; the device UUID goes in the
 * query.
 */
public class InstallRequest2 implements Serializable {
    public final MobileApplicationInstallation mobileApplicationInstallation;

    /**
     * The installation reads the stored id and the notification setting now, when this is built,
     * not when it is sent.
     */
    public InstallRequest2(Context context) {
        this.mobileApplicationInstallation = new MobileApplicationInstallation(context);
    }
}
