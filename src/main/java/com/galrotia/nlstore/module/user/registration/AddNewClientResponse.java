package com.galrotia.nlstore.module.user.registration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to the second client registration step (the SMS code): status "ok", or an error text.
 */
public class AddNewClientResponse implements Serializable {
    /**
     * A reply without status leaves it null, which isOk reports as not ok whatever error holds.
     */
    @SerializedName("status")
    public final String status;
    @SerializedName("error")
    public final String error;

    public AddNewClientResponse(String status, String error) {
        this.status = status;
        this.error = error;
    }

    /**
     * Matches "ok" in any letter case. A null status counts as not ok.
     */
    public boolean isOk() {
        return status != null && status.equalsIgnoreCase("ok");
    }
}
