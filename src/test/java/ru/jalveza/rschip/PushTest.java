/*
 * Starting the app runs the registration service under Robolectric. The test requires a non-empty
 * stored GCM token, a true "sentTokenToServer" flag, and the log line "sentToken: true" under the
 * GCM tag, which MainActivity's receiver writes when the local broadcast reaches it.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.jalveza.rschip.server.gcmUtils;
import ru.jalveza.rschip.stubs.Phone;

/** J13: at start the registration service stores a GCM token and MainActivity's receiver hears of it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void registrationStoresTokenAndBroadcasts() throws Exception {
        Phone phone = new Phone();
        phone.start();
        assertFalse(gcmUtils.getGcmToken(phone.activity()).isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.activity()).getBoolean("sentTokenToServer", false));
        assertTrue(ShadowLog.getLogsForTag("GCM").stream().anyMatch(l -> l.msg.equals("sentToken: true")));
    }
}
