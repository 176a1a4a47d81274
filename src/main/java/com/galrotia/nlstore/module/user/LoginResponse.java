package com.galrotia.nlstore.module.user;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a login: status "ok" on success, otherwise a message to show. The session itself comes
 * as cookies.
 */
public class LoginResponse {
    @SerializedName("status")
    public final String status;
    @SerializedName("message")
    public final String message;

    public LoginResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Matches "ok" in any letter case. A null status counts as a failure.
     */
    public boolean success() {
        // Spaces are not trimmed, so " ok" fails, unlike ProductAvailable.getStatus.
        return status != null && status.equalsIgnoreCase("ok");
    }

    /**
     * May be null when the server gave no text.
     */
    public String getMessage() {
        return message;
    }
}
