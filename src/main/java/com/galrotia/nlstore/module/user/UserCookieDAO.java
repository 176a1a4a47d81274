package com.galrotia.nlstore.module.user;

import java.util.List;

/**
 * Saved accounts (table user_cookie). UserCookieDAO_Impl does the work.
 */
public abstract class UserCookieDAO {

    // insert or replace by user_id
    public abstract void save(UserCookie user_cookie);

    public abstract void delete(String user_id);

    /**
     * Every saved account, to choose from when switching.
     */
    public abstract List<UserCookie> get_all();
}
