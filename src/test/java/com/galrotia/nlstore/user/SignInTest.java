/*
 * Drives sign-in, sign-out and account switching against a ShopBackend that is started for each
 * test and records each request it gets in backend.requests, as "METHOD host path" strings. Some
 * tests work through LoginActivity's fields and button, and others call UserVM directly. Each test
 * then polls with waitFor, which runs the main looper's queued tasks, until the view model, the
 * cookie store or the request log reaches the wanted state. After that it asserts on the profile,
 * the ng token, the saved accounts and which requests were seen.
 */
package com.galrotia.nlstore.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cookies.CookieEntity;
import com.galrotia.nlstore.module.user.UserCookie;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.ScreensTestSupport;
import com.galrotia.nlstore.ui.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Sign-in, sign-out and saved accounts: LoginActivity and UserVM against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Written in the same "METHOD host path" form as the backend.requests entries, so contains()
     * matches a request exactly.
     */
    private static final String PROFILE = "GET www.shop.example /catalog/mobileapp/profile/";
    /**
     * This login goes to the ng host, apart from the main login on www; seeing it proves the ng
     * token was asked for.
     */
    private static final String NG_LOGIN = "POST ng.shop.example /ru/api/store/login/";

    private ShopBackend backend;
    private NLApp app;
    private UserVM vm;

    @Before
    public void start() throws Exception {
        backend = ShopBackend.start();
        app = (NLApp) RuntimeEnvironment.getApplication();
        vm = app.getUserVM();
        // Logging in before the start-up has settled would race its cookie reset.
        ScreensTestSupport.startedUp();
        // Clearing here drops what the app sent while starting up; for example, a start-up HEAD to
        // the shop root would otherwise satisfy the logout test's wait at once.
        backend.requests.clear();
    }

    @After
    public void stop() {
        backend.close();
    }

    /**
     * Polls for at most 5000 ms, with a 20 ms sleep between checks; on timeout it returns without
     * failing, so the asserts that follow are what report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Results posted to the main thread run only when the looper is idled here, so done is
            // checked after they have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // One last idle, so tasks queued during the final sleep have run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Skips the screen entirely and waits until progress ends, a profile is set and the ng login
     * event read with blockingFirst is NG_LOGIN_SUCCESS.
     */
    private void login(String login, String password) throws InterruptedException {
        vm.login(login, password);
        waitFor(() -> !vm.progress() && vm.profile() != null
                && vm.ng_login_observable().blockingFirst() == UserVM.NgLoginEvent.NG_LOGIN_SUCCESS);
    }

    /**
     * setup() takes the activity through create, start and resume before the fields are filled;
     * the click starts the login, and the caller has to wait for it.
     */
    private LoginActivity submit(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_field)).setText(login);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    @Test
    public void signInScreenFetchesProfileAndNgToken() throws Exception {
        LoginActivity activity = submit("1000123", "client123");

        // Waits on both the screen closing and the ng login, because the assertions below check
        // both.
        waitFor(() -> activity.isFinishing()
                && vm.ng_login_observable().blockingFirst() == UserVM.NgLoginEvent.NG_LOGIN_SUCCESS);

        assertTrue("the screen closes once the profile is in", activity.isFinishing());
        assertEquals("Иванова Мария Петровна", vm.profile().full_name);
        assertEquals("1000123", vm.profile().id);
        assertEquals(UserVM.NgLoginEvent.NG_LOGIN_SUCCESS, vm.ng_login_observable().blockingFirst());
        assertEquals("Мария", vm.ng_login_response().customer.name);
        // The header is "token " followed by 40 lowercase hex digits.
        assertTrue(vm.ng_token_header().matches("token [0-9a-f]{40}"));
        assertTrue(backend.requests.toString(), backend.requests.contains(NG_LOGIN));
        assertEquals("1000123", vm.lastTryProfileId());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndNoProfile() throws Exception {
        LoginActivity activity = submit("1000123", "wrong");

        // A refused login is recognised by the main login request having been sent and progress
        // having ended.
        waitFor(() -> backend.requests.contains("POST www.shop.example /catalog/mobileapp/login/") && !vm.progress());

        TextView alert = activity.findViewById(R.id.alert_message_view);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals("Неверный логин или пароль", alert.getText().toString());
        assertFalse("the screen stays for another try", activity.isFinishing());
        // After a refusal the password field is emptied.
        assertEquals("", ((EditText) activity.findViewById(R.id.password_field)).getText().toString());
        assertNull(vm.profile());
        assertNull(vm.ng_token_header());
        assertFalse("no profile is asked for after a refused login", backend.requests.contains(PROFILE));
    }

    @Test
    public void logoutClearsCookiesAndProfile() throws Exception {
        login("1000123", "client123");
        assertNotNull(vm.profile());

        // Profile and ng token are cleared at once (asserted without waiting), while the cookie
        // reset below finishes later.
        vm.logout();

        assertNull(vm.profile());
        assertNull(vm.ng_token_header());
        // The reset is complete when the sessionid cookie is gone and a HEAD to the shop root has
        // left a new csrftoken.
        waitFor(() -> app.getCookieMonster().getSessionid() == null
                && backend.requests.contains("HEAD www.shop.example /") && app.getCookieMonster().getCsrftoken() != null);
        // The cookies persisted in the app database are checked as well, with names compared
        // case-insensitively.
        for (CookieEntity cookie : app.getNlDb().cookieDAO().getCookies())
            assertFalse("the session cookie is gone", cookie.name.equalsIgnoreCase("sessionid"));
        assertNull(app.getCookieMonster().getSessionid());

        // The server no longer sees a session: the next profile fetch gives none.
        backend.requests.clear();
        vm.fetchProfile();
        waitFor(() -> backend.requests.contains(PROFILE) && !vm.progress());
        assertNull(vm.profile());
    }

    @Test
    public void savedAccountsSwitchSessions() throws Exception {
        login("1000123", "client123");
        // A second account added from the accounts screen: LoginActivity with ADD_USER_FLAG.
        login("2000456", "manager456");
        assertEquals("2000456", vm.profile().id);

        // Keyed by user_id, so two accounts with the same id would collapse into one entry; a size
        // of 2 proves two distinct saved accounts.
        Map<String, UserCookie> saved = new HashMap<>();
        for (UserCookie user : vm.get_user_cookie_list()) saved.put(user.user_id, user);
        assertEquals("both accounts are saved: " + saved.keySet(), 2, saved.size());
        assertEquals("Иванова Мария Петровна", saved.get("1000123").user_name);
        // The account logged in last is the active one.
        assertTrue(vm.is_active_user("2000456"));

        vm.choose_user(saved.get("1000123"));
        waitFor(() -> !vm.progress() && vm.profile() != null && "1000123".equals(vm.profile().id));
        assertEquals("1000123", vm.profile().id);

        // The manager's saved session still belongs to the manager.
        List<UserCookie> after = vm.get_user_cookie_list();
        // Switching back to the manager proves that signing in as the client did not overwrite the
        // manager's saved cookie.
        UserCookie manager = null;
        for (UserCookie user : after) if (user.user_id.equals("2000456")) manager = user;
        assertNotNull(manager);
        vm.choose_user(manager);
        waitFor(() -> !vm.progress() && vm.profile() != null && "2000456".equals(vm.profile().id));
        assertEquals("2000456", vm.profile().id);
    }
}
