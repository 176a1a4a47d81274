package com.galrotia.nlstore.module.user.restore;

import java.io.Serializable;

/**
 * Asks for a password-restore SMS code for the account with this phone and login.
 */
public class GetCodeRequest implements Serializable {
    /**
     * These names match the keys GetCodeErrorResponse reports its messages under.
     */
    public final String phone;
    public final String login;

    public GetCodeRequest(String phone, String login) {
        this.phone = phone;
        this.login = login;
    }
}
