package com.galrotia.nlstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appStartsFromManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NLApp);
        NLApp app = (NLApp) RuntimeEnvironment.getApplication();
        assertEquals("com.galrotia.nlstore", app.getPackageName());
    }
}
