package com.galrotia.nlstore.module.cookies;

import java.util.List;

/**
 * Cookies kept between starts (table cookies). CookieDAO_Impl does the work.
 */
public abstract class CookieDAO {

    // insert or replace (the name is spelled so everywhere)
    public abstract void intsertCookies(List<CookieEntity> cookies);

    public abstract void deleteCookies();

    /**
     * Rows come back as CookieEntity; getCookie turns each into an okhttp Cookie.
     */
    public abstract List<CookieEntity> getCookies();
}
