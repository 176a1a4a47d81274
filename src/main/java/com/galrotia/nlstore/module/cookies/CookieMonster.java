/*
 * Serves as the OkHttp cookie jar and keeps three stores in step: the Room cookie table, the
 * WebView CookieManager and the in-memory sessionid and csrftoken. Cookies from responses to the
 * base URL are written to the table. Each request reads every stored cookie back, copies them into
 * the WebView and refreshes the two fields. Per-account sessions are saved as whole cookie strings
 * through UserCookieDAO and restored by choose_user, which first clears everything and then
 * replays the saved string as if it were a response.
 */
package com.galrotia.nlstore.module.cookies;

import android.util.Log;
import android.webkit.CookieManager;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserCookie;
import com.galrotia.nlstore.module.user.UserCookieDAO;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieMonster implements CookieJar {
    private static final String LOG_TAG = "COOKIE_MONSTER";

    private final CookieManager cookieManager;

    private final NLApp app;
    private final String BASE_URL;
    private final CookieDAO cookieDAO;
    private final UserCookieDAO userCookieDAO;

    /**
     * Last session and CSRF cookie values seen in a response or in the table; clear() sets both to
     * null.
     */
    private String sessionid;
    private String csrftoken;

    public CookieMonster(NLApp app) {
        cookieManager = CookieManager.getInstance();
        this.app = app;
        BASE_URL = app.getString(R.string.base_url);

        cookieDAO = app.getNlDb().cookieDAO();
        userCookieDAO = app.getNlDb().userCookieDAO();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        Log.d(LOG_TAG, "saveFromResponse()");

        // Cookies from any URL outside the base URL prefix are dropped without being stored; the
        // comparison ignores case.
        if (!url.toString().toLowerCase().startsWith(BASE_URL.toLowerCase()))
        {
            Log.e(LOG_TAG, "url = " + url);
            return;
        }

        List<CookieEntity> ces = new ArrayList<>();
        for (Cookie cookie: cookies) {
            Log.d(LOG_TAG, "saveFromResponse()# " + cookie.name());
            ces.add(new CookieEntity(cookie));
            if (cookie.name().equalsIgnoreCase("sessionid"))
                sessionid = cookie.value();
            else if (cookie.name().equalsIgnoreCase("csrftoken"))
                csrftoken = cookie.value();
        }

        // The whole batch is written in one call, and the DAO's INSERT OR REPLACE overwrites rows
        // that clash with existing ones.
        cookieDAO.intsertCookies(ces);
        Log.d(LOG_TAG, "cookies was inserted: " + ces.size());
    }

    /**
     * Saves the session the WebView holds for the base URL as this profile's account. Called once
     * the profile has arrived: when a response sets cookies, the profile in memory may still be the
     * previous account's (a login or an account switch), so the cookies can't be filed under it.
     */
    public void save_user(Profile profile) {
        final String cookie = cookieManager.getCookie(BASE_URL);

        if (profile != null && profile.id != null && cookie != null && cookie.contains("sessionid=")) {
            userCookieDAO.save(new UserCookie(profile.id, profile.full_name, cookie));
            Log.d(LOG_TAG, "save cookie for " + profile.id + " " + profile.full_name);
            return;
        }

        Log.e(LOG_TAG, "save cookie failed: no profile or no session");
    }

    public void choose_user(UserCookie user_cookie) {
        // Clearing first removes the previous account's cookies from both stores, so they cannot
        // mix with the restored ones.
        clear();
        cookieManager.setCookie(BASE_URL, user_cookie.cookie);
        Log.d(LOG_TAG, "setCookie");

        HttpUrl url = HttpUrl.parse(BASE_URL);
        if (url != null)
        {
            List<Cookie> cookies = new ArrayList<>();
            // The cookie string is split on ';' into single name=value pairs, and each pair is
            // parsed against the base URL and stored through saveFromResponse.
            String[] names_and_values = user_cookie.cookie.split(";");
            for (String name_and_value : names_and_values)
                cookies.add(Cookie.parse(url, name_and_value));

            saveFromResponse(url, cookies);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // Returns every stored cookie whatever the request URL, and writes each one into the
        // WebView too, so both hold the same session. Any error is logged and the cookies gathered
        // so far are returned.
        List<Cookie> cookies = new ArrayList<>();

        try {
            cookieManager.setAcceptCookie(true);
            for (CookieEntity ce: cookieDAO.getCookies()) {
                cookies.add(ce.getCookie());
                cookieManager.setCookie(BASE_URL, ce.name + "=" + ce.value + "; Domain=" + ce.domain);
                if (ce.name.equalsIgnoreCase("sessionid"))
                    sessionid = ce.value;
                else if (ce.name.equalsIgnoreCase("csrftoken"))
                    csrftoken = ce.value;
            }

            Log.d(LOG_TAG, "loadForRequest()# sessionid set: " + (sessionid != null) + " csrftoken set: " + (csrftoken != null));
        } catch (Exception e) {
            Log.e(LOG_TAG, "" + e.getMessage());
            e.printStackTrace();
        }
        return cookies;
    }

    public String getCookieForPost() {
        return "sessionid=" + sessionid + ";csrftoken=" + csrftoken;
    }

    public void clear() {
        cookieManager.removeAllCookie();
        cookieDAO.deleteCookies();

        sessionid = null;
        csrftoken = null;
    }

    /**
     * Returns true at once when a non-empty CSRF token is known. Otherwise it runs a blocking
     * nlstar() API call on the calling thread and returns true whenever that call completes
     * without throwing, whatever its status.
     */
    public boolean nlstar() {
        if (csrftoken != null && !csrftoken.isEmpty())
            return true;

        try {
            app.getNlApi().nlstar().execute();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "nlstar(): " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    public String getCsrftoken() {
        return csrftoken;
    }

    public String getSessionid() {
        return sessionid;
    }
}
