package com.galrotia.nlstore.order;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric's CookieManager is a plain list that breaks (ConcurrentModificationException) when two
 * OkHttp threads copy cookies into it at once, as CookieMonster.loadForRequest does on every
 * request; the request then goes out without its session cookie. Android's CookieManager is safe
 * across threads, so the order tests use this shadow (@Config(shadows=...)), whose instance locks.
 */
@Implements(CookieManager.class)
public class ThreadSafeCookieManager {

    /**
     * One shared manager for all callers within a test.
     */
    private static CookieManager instance;

    @Implementation
    protected static synchronized CookieManager getInstance() {
        if (instance == null) instance = new Locked();
        return instance;
    }

    @Resetter
    public static synchronized void reset() {
        // Cleared between tests so the next test starts with a fresh manager and no cookies
        // carried over.
        instance = null;
    }

    /**
     * Every overridden method locks on the same instance, so a cookie copy and a read never run at
     * once.
     */
    private static final class Locked extends RoboCookieManager {
        @Override public synchronized void setCookie(String url, String value) { super.setCookie(url, value); }
        @Override public synchronized void setCookie(String url, String value, ValueCallback<Boolean> callback) { super.setCookie(url, value, callback); }
        @Override public synchronized String getCookie(String url) { return super.getCookie(url); }
        @Override public synchronized String getCookie(String url, boolean private_browsing) { return super.getCookie(url, private_browsing); }
        @Override public synchronized void removeAllCookies(ValueCallback<Boolean> callback) { super.removeAllCookies(callback); }
        @Override public synchronized void removeSessionCookies(ValueCallback<Boolean> callback) { super.removeSessionCookies(callback); }
        @Override public synchronized void removeAllCookie() { super.removeAllCookie(); }
        @Override public synchronized void removeExpiredCookie() { super.removeExpiredCookie(); }
        @Override public synchronized void removeSessionCookie() { super.removeSessionCookie(); }
        @Override public synchronized boolean hasCookies() { return super.hasCookies(); }
        @Override public synchronized boolean hasCookies(boolean private_browsing) { return super.hasCookies(private_browsing); }
    }
}
