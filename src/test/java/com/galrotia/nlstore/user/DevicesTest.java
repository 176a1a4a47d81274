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

/** Device sessions on the profiles screen: ProfileListActivity and DevicesVM against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class DevicesTest {

    private static final String DEVICES = "GET www.shop.example /api/catalog3/device/";

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        DevicesVM.device_id = null;
        backend.close();
    }

    @Test
    public void endingAnotherDevicesSessionRefreshesTheList() throws Exception {
        signIn("1000123", "client123");
        // This device's token, and another phone signed in to the same account.
        DevicesVM.device_id = "token-this";
        assertEquals(201, app().getNlApi().postDevices(new DevicesPostRequest("token-this", "Pixel 8")).execute().code());
        assertEquals(201, app().getNlApi().postDevices(new DevicesPostRequest("token-other", "Galaxy S24")).execute().code());

        ProfileListActivity activity = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        ViewGroup devices = activity.findViewById(R.id.devices_layout);
        assertTrue("both devices listed", waitFor(() -> devices.getChildCount() == 2, 8000));

        devices.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int asked = (int) backend.requests.stream().filter(DEVICES::equals).count();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("the list is asked again after the delete", waitFor(() -> devices.getChildCount() == 1
                && backend.requests.stream().filter(DEVICES::equals).count() > asked, 8000));
        assertEquals("Pixel 8", ((TextView) devices.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        activity.finish();
    }
}
