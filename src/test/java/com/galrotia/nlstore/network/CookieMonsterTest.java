/*
 * Checks CookieMonster, the app's OkHttp cookie jar, through real sign-ins against ShopBackend and
 * through direct saveFromResponse calls. Each test lets the app's start-up settle and clears the
 * request log, then reads the outcome from the jar's getters, its Room table through cookieDAO,
 * the WebView CookieManager, and a second CookieMonster built on the same app. Blocking execute
 * calls go through a single-thread executor so they leave the Robolectric main thread free.
 */
package com.galrotia.nlstore.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.baa.NGLoginRequest;
import com.galrotia.nlstore.module.cookies.CookieEntity;
import com.galrotia.nlstore.module.cookies.CookieMonster;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.ScreensTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * CookieMonster, the app's cookie jar: which cookies it keeps, the session and CSRF tokens it
 * tracks, what it sends, and what survives in Room.
 */
@RunWith(RobolectricTestRunner.class)
public class CookieMonsterTest {

    /**
     * The request nlstar sends to the site root to get a csrftoken; its presence in the log tells
     * whether nlstar had to ask.
     */
    private static final String HEAD = "HEAD www.shop.example /";
    /**
     * The profile endpoint, used to see what the jar sends and whether the session still resolves
     * to user 1000123.
     */
    private static final HttpUrl PROFILE_URL = HttpUrl.get("https://www.shop.example/catalog/mobileapp/profile/");

    private ShopBackend backend;
    private NLApp app;
    private NLApi api;
    private CookieMonster jar;
    /**
     * One background thread for blocking network work, shut down in stop before the backend
     * closes.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Before
    public void start() throws Exception {
        backend = ShopBackend.start();
        app = (NLApp) RuntimeEnvironment.getApplication();
        api = app.getNlApi();
        jar = app.getCookieMonster();
        // Let the start-up settle: the first profile fetch has no session, so UserVM logs out,
        // clears the jar and asks the site root for a new csrftoken.
        ScreensTestSupport.startedUp();
        // Start-up traffic is dropped so each test sees only its own requests, as the HEAD check
        // in the nlstar test relies on.
        backend.requests.clear();
    }

    @After
    public void stop() {
        io.shutdownNow();
        backend.close();
    }

    /** Runs blocking network work off the main thread, as the app does. */
    private <T> T off_main(Callable<T> work) throws Exception {
        // get blocks the test until the work ends and rethrows any failure wrapped in an
        // ExecutionException.
        return io.submit(work).get();
    }

    /**
     * Reads the Room cookie table into a name-to-value map; if two rows share a name, the last one
     * read wins.
     */
    private Map<String, String> stored() {
        Map<String, String> out = new HashMap<>();
        for (CookieEntity cookie : app.getNlDb().cookieDAO().getCookies()) out.put(cookie.name, cookie.value);
        return out;
    }

    /**
     * Signs in as client 1000123 and returns the sessionid stored in Room, which is null if none
     * was kept; callers check that.
     */
    private String login_client() throws Exception {
        assertTrue(off_main(() -> api.loginUser("1000123", "client123").execute().body().success()));
        return stored().get("sessionid");
    }

    @Test
    public void keepsOnlyCookiesFromTheBaseUrl() {
        // The token kept from start-up, which must survive the foreign-host cookies below.
        String csrf = jar.getCsrftoken();
        HttpUrl ng = HttpUrl.get("https://ng.shop.example/ru/api/store/login/");
        HttpUrl bare = HttpUrl.get("https://shop.example/catalog/mobileapp/notifications/user-notifications/");
        jar.saveFromResponse(ng, Arrays.asList(Cookie.parse(ng, "sessionid=from-ng; Path=/")));
        // Neither ng.shop.example nor the bare domain is the www base URL, so the test expects
        // both cookies to be dropped from memory and from Room.
        jar.saveFromResponse(bare, Arrays.asList(Cookie.parse(bare, "csrftoken=from-bare; Path=/")));

        assertNull(jar.getSessionid());
        assertEquals(csrf, jar.getCsrftoken());
        assertFalse(stored().containsValue("from-ng"));
        assertFalse(stored().containsValue("from-bare"));

        // Names are matched without case.
        HttpUrl login = HttpUrl.get("https://www.shop.example/catalog/mobileapp/login/");
        jar.saveFromResponse(login, Arrays.asList(Cookie.parse(login, "SessionId=abc; Path=/; HttpOnly"),
                Cookie.parse(login, "CSRFTOKEN=xyz; Path=/")));

        assertEquals("abc", jar.getSessionid());
        assertEquals("xyz", jar.getCsrftoken());
        // Room keeps the name in its received case, while the getters find it whatever the case.
        assertEquals("abc", stored().get("SessionId"));
        // The POST cookie header uses lowercase names, sessionid before csrftoken, joined by a
        // semicolon with no space.
        assertEquals("sessionid=abc;csrftoken=xyz", jar.getCookieForPost());
    }

    @Test
    public void sendsTheSessionOnRequestsToEveryHost() throws Exception {
        String sid = login_client();
        assertNotNull("the login's session cookie is kept", sid);
        assertEquals(sid, jar.getSessionid());
        // After sign-in the header pairs the new session with the csrftoken held since start-up.
        assertEquals("sessionid=" + sid + ";csrftoken=" + jar.getCsrftoken(), jar.getCookieForPost());

        // www: the profile of the session's user
        assertEquals("1000123", off_main(() -> api.getLoggedUserInfo().execute().body().id));
        // the WebView shares the API session
        assertTrue(CookieManager.getInstance().getCookie("https://www.shop.example/").contains("sessionid=" + sid));
        // ng: the token login works on the same session
        assertNotNull(off_main(() -> api.ng_login(new NGLoginRequest()).execute().body().token));
    }

    @Test
    public void cookiesSurviveInRoomForTheNextStart() throws Exception {
        String sid = login_client();

        // A fresh jar on the same app has no session in memory; the test expects loadForRequest to
        // fill it from Room.
        CookieMonster next = new CookieMonster(app);
        assertNull(next.getSessionid());
        List<Cookie> sent = next.loadForRequest(PROFILE_URL);
        Map<String, String> by_name = new HashMap<>();
        for (Cookie cookie : sent) by_name.put(cookie.name(), cookie.value());
        assertEquals(sid, by_name.get("sessionid"));
        assertEquals(jar.getCsrftoken(), by_name.get("csrftoken"));
        // Loading for the request also sets the in-memory session of the new jar.
        assertEquals(sid, next.getSessionid());

        // A client with the new jar is still signed in.
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(next).build();
        String body = off_main(() -> {
            try (Response response = client.newCall(new Request.Builder().url(PROFILE_URL).build()).execute()) {
                return response.body().string();
            }
        });
        // The body is the assertion message, so a failure shows what the server answered instead.
        assertTrue(body, body.contains("\"id\":\"1000123\""));
    }

    @Test
    public void nlstarAsksForCsrfTokenOnlyWhenNoneIsHeld() throws Exception {
        // Start-up already left a csrftoken in the jar, so nlstar succeeds without sending the
        // HEAD request.
        assertTrue(off_main(jar::nlstar));
        assertFalse("a held token needs no request", backend.requests.contains(HEAD));

        // clear empties both the in-memory tokens and the Room table.
        jar.clear();
        assertNull(jar.getCsrftoken());
        assertTrue(stored().isEmpty());

        // With no token held, nlstar must send HEAD and keep the new token both in memory and in
        // Room.
        assertTrue(off_main(jar::nlstar));
        assertTrue(backend.requests.contains(HEAD));
        assertNotNull(jar.getCsrftoken());
        assertEquals(jar.getCsrftoken(), stored().get("csrftoken"));
    }
}
