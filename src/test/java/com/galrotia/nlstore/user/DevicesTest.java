/*
 * Signs in, then registers two device tokens through NlApi directly, each in its own session, and
 * opens ProfileListActivity. It ends the first listed session through the confirmation dialog. The
 * test counts device-list GETs before confirming, so the wait can tell a refetch after the delete
 * from the first load. It then replays the ended session's cookie and expects 403.
 * DevicesVM.device_id is static, so stop resets it.
 */
package com.galrotia.nlstore.user;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cookies.CookieMonster;
import com.galrotia.nlstore.module.devices.DevicesPostRequest;
import com.galrotia.nlstore.module.devices.DevicesVM;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.ProfileListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Device sessions on the profiles screen: ProfileListActivity and DevicesVM against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class DevicesTest {

    /**
     * Request log key for the device list; it is counted before and after the delete.
     */
    private static final String DEVICES = "GET www.shop.example /api/catalog3/device/";

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        // The static id would outlive the test, so it is cleared before the backend closes.
        DevicesVM.device_id = null;
        backend.close();
    }

    @Test
    public void endingAnotherDevicesSessionSignsItOutAndRefreshesTheList() throws Exception {
        signIn("1000123", "client123");
        // Another phone signed in to the same account registers its token in its own session.
        CookieMonster jar = app().getCookieMonster();
        assertEquals(201, app().getNlApi().postDevices(new DevicesPostRequest("token-other", "Galaxy S24")).execute().code());
        // The first session's cookie, kept to replay later as the device that gets signed out.
        String other = jar.getSessionid();
        // This device signs in afresh and registers its token.
        jar.clear();
        assertTrue(app().getNlApi().loginUser("1000123", "client123").execute().body().success());
        // The static id is set to the token registered next, before the screen is built.
        DevicesVM.device_id = "token-this";
        assertEquals(201, app().getNlApi().postDevices(new DevicesPostRequest("token-this", "Pixel 8")).execute().code());

        ProfileListActivity activity = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        ViewGroup devices = activity.findViewById(R.id.devices_layout);
        // The list arrives asynchronously, so the row count is polled.
        assertTrue("both devices listed", waitFor(() -> devices.getChildCount() == 2, 8000));

        // Row 0 is the other device: after the delete, the one row left carries this device's
        // name.
        devices.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Counted before confirming, so the wait below needs one more GET than this.
        int asked = (int) backend.requests.stream().filter(DEVICES::equals).count();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("the list is asked again after the delete", waitFor(() -> devices.getChildCount() == 1
                && backend.requests.stream().filter(DEVICES::equals).count() > asked, 8000));
        assertEquals("Pixel 8", ((TextView) devices.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        // The ended device is signed out: its next call is refused.
        Request profile = new Request.Builder().url("https://www.shop.example/catalog/mobileapp/profile/")
                .header("Cookie", "sessionid=" + other).build();
        try (Response refused = new OkHttpClient().newCall(profile).execute()) {
            assertEquals(403, refused.code());
        }
        activity.finish();
    }
}
