package com.galrotia.nlstore.module.user;

/**
 * A saved account (table user_cookie): the profile id and name and the cookie string the
 * WebView held for it, used to switch accounts.
 */
public class UserCookie {

    /**
     * The key: save replaces an existing row with the same user_id.
     */
    public final String user_id;

    public final String user_name;

    public final String cookie;

    public UserCookie(String user_id, String user_name, String cookie) {
        this.user_id = user_id;
        this.user_name = user_name;
        this.cookie = cookie;
    }
}
