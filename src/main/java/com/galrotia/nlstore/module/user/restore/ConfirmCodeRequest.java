package com.galrotia.nlstore.module.user.restore;

import java.io.Serializable;

/**
 * Confirms a restore attempt with the code from the SMS; the phone is the one the code was asked
 * for. The code goes under the name the error reply uses for it.
 */
public class ConfirmCodeRequest implements Serializable {
    public final String phone;
    /**
     * Takes the confirmation_id from the GetCodeResponse for this same phone, so the code is
     * checked against that attempt.
     */
    public final String confirmation_id;
    public final String confirmation_code;

    public ConfirmCodeRequest(String phone, String confirmation_id, String confirmation_code) {
        this.phone = phone;
        this.confirmation_id = confirmation_id;
        this.confirmation_code = confirmation_code;
    }
}
