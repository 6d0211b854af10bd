/*
 * Runs the shared configuration flow with the first modification row, which differs from the
 * chip's own, and confirms the dialog. It then checks the tumbler screen, the chip's new
 * modification, program and mode, and the server's lowered reconfiguration count. It also checks
 * the commands sent, the stored car names and chip address, and the push token registration.
 * Finally, none of the settings, connect, token or firmware paths may appear among the plain HTTP
 * requests.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ru.jalveza.rschip.fragments.TumblerFragment;
import ru.jalveza.rschip.server.gcmUtils;
import ru.jalveza.rschip.stubs.Phone;

/** J5: Connect on another modification than the chip's, OK, and the chip configured for it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    @Test
    public void otherModificationIsConfiguredAfterAsking() throws Exception {
        Phone phone = Flows.configured(0);

        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TumblerFragment);
        assertEquals("000000000000112", phone.chip.modification);
        assertEquals("P112-3", phone.chip.program);
        assertEquals("spp", phone.chip.mode);
        // The count for this serial drops from 3, as the login test reads it, to 2 after this one
        // reconfiguration.
        assertEquals(2, (int) phone.servers.reconfCounts.get("SN0007"));
        assertTrue(phone.chip.received.contains("PrepareConfig"));
        // The chip must have received both the preparation command and the full configuration line
        // for the chosen modification.
        assertTrue(phone.chip.received.contains("ConfigS 000000000000112 P112-3 +04+02+00 FIRMWARE-112"));
        assertEquals("Audi A4", phone.activity().getPreferences(Context.MODE_PRIVATE).getString("MODEL_NAME", ""));
        assertEquals("1.8 TFSI", phone.activity().getPreferences(Context.MODE_PRIVATE).getString("CAR_NAME", ""));
        assertEquals(phone.chip.mac, phone.activity().getPreferences(Context.MODE_PRIVATE).getString("BLUETOOTH_MAC_ADDRESS", ""));
        // The server's token map is keyed by the current token. Its registration_id must equal the
        // stored GCM token, and the entry must be active.
        Map<String, String> registration = phone.servers.tokens.get(gcmUtils.getCurrToken(phone.activity()));
        assertEquals(gcmUtils.getGcmToken(phone.activity()), registration.get("registration_id"));
        assertEquals("true", registration.get("active"));
        // Settings, firmware and the push tokens go over TLS.
        for (String path : phone.servers.cleartext)
            assertFalse(path, path.matches("/api/(settings|connect|android-device-token)/|/firmware/.*"));
    }
}
