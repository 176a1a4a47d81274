/*
 * Carries a status and a message. isOk reports success only when status equals "ok", ignoring
 * case.
 */
package com.galrotia.nlstore.module.user;

import com.google.gson.annotations.SerializedName;

public class GetManagerResponse {
    @SerializedName("status")
    public final String status;
    @SerializedName("message")
    public final String message;

    public GetManagerResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isOk() {
        // A null status yields false instead of throwing.
        return status != null && status.equalsIgnoreCase("ok");
    }
}
