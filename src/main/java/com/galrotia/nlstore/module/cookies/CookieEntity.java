package com.galrotia.nlstore.module.cookies;

import okhttp3.Cookie;

/**
 * A cookie row of the cookies table, unique per (domain, name). Only name, value, domain, path
 * and the http-only and secure flags are kept, so a cookie read back is a session cookie.
 */
public class CookieEntity {

    public final String name;

    public final String value;

    public final String domain;

    public final String path;

    public final Boolean http;

    public final Boolean secure;

    public CookieEntity(String name, String value, String domain, String path, Boolean http, Boolean secure) {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
        this.http = http;
        this.secure = secure;
    }

    public CookieEntity(Cookie cookie) {
        this(cookie.name(), cookie.value(), cookie.domain(), cookie.path(),
                cookie.httpOnly(), cookie.secure());
    }

    /** okhttp cookie for the request */

    public Cookie getCookie() {
        // domain() makes the cookie match subdomains too, even if it was host-only when saved.
        Cookie.Builder builder = new Cookie.Builder()
                .name(name)
                .value(value == null ? "" : value)
                .domain(domain);

        // The builder throws on a path that does not start with "/"; such a path, or null, leaves
        // the default "/".
        if (path != null && path.startsWith("/"))
            builder.path(path);

        // A null flag counts as false.
        if (http != null && http)
            builder.httpOnly();

        if (secure != null && secure)
            builder.secure();

        return builder.build();
    }
}
