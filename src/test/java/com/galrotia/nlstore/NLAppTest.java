/*
 * Checks under Robolectric that the application class from the manifest starts and opens its Room
 * database at the schema version the test expects.
 */
package com.galrotia.nlstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NLAppTest {
    /** NLApp comes from the manifest; its database opens with the schema NLRoomDB_Impl validates. */
    @Test
    public void appStartsWithItsDatabase() {
        NLApp app = (NLApp) RuntimeEnvironment.getApplication();
        assertTrue(app.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        // Opening a writable database makes Room check the schema, so a mismatched version or
        // schema fails here.
        assertEquals(124, app.getNlDb().getOpenHelper().getWritableDatabase().getVersion());
    }
}
