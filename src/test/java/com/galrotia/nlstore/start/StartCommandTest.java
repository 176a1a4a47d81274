package com.galrotia.nlstore.start;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.galrotia.nlstore.standin.AppStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command's order: the stand-in runs before NLApp exists, so the app's first request is answered. */
@RunWith(RobolectricTestRunner.class)
public class StartCommandTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.start_backend();
    }

    @AfterClass
    public static void stop() {
        AppStart.stop_backend();
    }

    @Test
    public void theAppsFirstRequestMeetsTheRunningStandIn() {
        // NLApp.onCreate asks www.shop.example for its CSRF cookie (CookieMonster.nlstar); nothing else asks here
        assertTrue(waitFor(() -> app().getCookieMonster().getCsrftoken() != null, 5000));
        // and the stand-in keeps answering once the app has started
        loadCatalog();
    }
}
