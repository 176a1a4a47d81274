package com.galrotia.nlstore.module.mindbox.SDK;

import android.util.Log;

import cloud.mindbox.mobile_sdk.Mindbox;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.ModuleVM;
import com.galrotia.nlstore.module.user.Profile;

import java.util.List;

public class MindboxSDKVM extends ModuleVM {
    private static final String LOG_TAG = "MINDBOX_SDK_VM";

    public MindboxSDKVM(NLApp app) {
        super(app);
    }

    /**
     * Sends the authorization operation for the current profile; the contact id is the mobile
     * number, falling back to the phone when mobile is null or empty.
     */
    public void login() {
        Profile profile = app.getUserVM().profile();
        if(profile != null) {
            String id = profile.getMobile();

            // Either field may be empty, so the phone is used whenever mobile is null or "". If
            // both are empty, the operation still goes out with that value.
            if(id == null || id.isEmpty())
                id = profile.getPhone();

            Mindbox.INSTANCE.executeAsyncOperation(
                    app,
                    "AppAuthorizationAndSubscriptionInfoNew",
                    new LoginRequestSDK(id)
            );
        } else {
            // Without a profile nothing is sent; the only trace is this log line.
            Log.e(LOG_TAG, "mindbox_login is FAILED! - NO PROFILE");
        }
    }

    /**
     * Same id choice as login(), plus the profile id and the requested push state.
     */
    public void push_switch(boolean is_mindbox_push_enabled) {
        Profile profile = app.getUserVM().profile();
        if(profile != null) {
            String id = profile.getMobile();

            if(id == null || id.isEmpty())
                id = profile.getPhone();

            Mindbox.INSTANCE.executeAsyncOperation(
                    app,
                    "MobilePushSubscriptionByPhoneNew",
                    new EditSubscriptionRequestSDK(id, profile.id, is_mindbox_push_enabled)
            );
        } else {
            Log.e(LOG_TAG, "mindbox_push_switch is FAILED! - NO PROFILE");
        }
    }

    public void push_click(String uniqueKey, String buttonUniqueKey) {
        Mindbox.INSTANCE.onPushClicked(app, uniqueKey, buttonUniqueKey);
    }

    /**
     * Ids go out as strings, so product 42 is sent as "42".
     */
    public void view_product_event(String user_id, int product_id) {
        Mindbox.INSTANCE.executeAsyncOperation(app, "customerviewproductMobileNew",
                new ProductViewEventRequest(user_id, "" + product_id));
    }

    public void view_category_event(String user_id, int category_id) {
        Mindbox.INSTANCE.executeAsyncOperation(app, "customerviewcategoryMobileNew",
                new CategoryViewEventRequest(user_id, "" + category_id));
    }

    /**
     * The whole list goes out in one request, so it should describe the full cart state.
     */
    public void set_cart_event(String user_id, List<CartSetEventRequest.ProductItem> cart_items) {
        Mindbox.INSTANCE.executeAsyncOperation(app, "cartsetMobileNew",
                new CartSetEventRequest(user_id, cart_items));
    }
}
