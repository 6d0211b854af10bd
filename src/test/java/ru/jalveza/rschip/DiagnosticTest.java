/*
 * Checks the diagnostic screen on a configured chip. It lists the chip's error codes with their
 * descriptions, shows the reconfiguration count and puts the activation mode bar at 0. Repeat
 * reads the errors again and replaces the list, and tapping mode B sets the chip's firmware mode.
 * Restore sends Restore, then the stored configuration, then a zeroed SetMode.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.jalveza.rschip.stubs.Phone;

/** J9: the chip's error codes, Repeat, the activation mode, and Restore's three steps. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {
    @Test
    public void errorsRepeatActivationModeAndRestore() throws Exception {
        Phone phone = Flows.configured(1);
        phone.tap("button_ab_prefs", 0);
        phone.tap("button_pref_diagnostic", 0);
        String screen = phone.screen();
        assertTrue(screen.contains("tv_err_list_code: 5 - \ntv_err_list_desc: Error 5\ntv_err_list_code: 12 - \ntv_err_list_desc: Error 12\n"));
        assertTrue(screen.contains("tv_fragment_diagnostic_reconnect_warning: Reconfigurations left: 3"));
        assertEquals(0, ((SeekBar) phone.view("sb_fragment_diagnostic_activation_mode", 0)).getProgress());

        // Changing the stub's errors between reads shows that Repeat queries the chip again rather
        // than redrawing the old list.
        phone.chip.errors = "19";
        phone.tap("button_diagnostic_repeat", 0);
        phone.waitSeconds(2);
        screen = phone.screen();
        assertTrue(screen.contains("tv_err_list_code: 19 - \ntv_err_list_desc: Error 19\n"));
        assertTrue(!screen.contains("Error 5"));

        phone.tap("tv_fragment_diagnostic_mode_B", 0);
        phone.waitSeconds(2);
        assertEquals("B", phone.chip.fw);

        int sent = phone.chip.received.size();
        phone.tap("bt_fragment_diagnostic_restore", 0);
        phone.waitSeconds(8);
        List<String> restore = phone.chip.received.subList(sent, phone.chip.received.size());
        // indexOf returns -1 for a missing line, so r >= 0 together with the two strict
        // comparisons requires all three lines, in this order.
        int r = restore.indexOf("Restore");
        int c = restore.indexOf("ConfigS 000000000000111 P111-1 +05+03-02 FIRMWARE-111");
        int m = restore.indexOf("SetMode spp +00+00+00");
        assertTrue(restore.toString(), r >= 0 && c > r && m > c);
    }
}
