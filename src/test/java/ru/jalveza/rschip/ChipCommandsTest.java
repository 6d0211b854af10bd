/*
 * Drives a BluetoothConnection against the stub chip and records each callback into one shared
 * list. It checks the text of SetMode commands, that an unknown firmware letter is rejected before
 * anything is sent, and that a valid letter is upper-cased. It also checks how
 * MainActivity.calibrationReceived drives the calibration label and the loading overlay.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.stubs.Phone;

/** What BluetoothConnection sends for modes and FW letters, and how calibration text shows. */
@RunWith(RobolectricTestRunner.class)
public class ChipCommandsTest {
    /**
     * Shared by every recorder, so the connection's own callback and the command callbacks land in
     * one list; clear() separates the steps.
     */
    private final List<String> results = new ArrayList<>();

    private BluetoothConnection.IBluetoothCallback recorder() {
        return new BluetoothConnection.IBluetoothCallback() {
            @Override
            public void commandSuccess(String response) {
                results.add(response);
            }

            @Override
            public void commandFailed() {
                results.add("failed");
            }
        };
    }

    @Test
    public void commandsTextsAndCalibration() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.start();
        // Constructing the connection starts the login with password "1234". After five simulated
        // seconds, the constructor's recorder holds only "authorized".
        BluetoothConnection connection = new BluetoothConnection(phone.chip.device(), "1234", recorder());
        phone.waitSeconds(5);
        assertEquals("[authorized]", results.toString());

        connection.commandSetMode(recorder(), "spt", -5, 3, -10);
        phone.waitSeconds(1);
        // Each value is signed and zero-padded to two digits, so -5, 3, -10 becomes -05+03-10. The
        // command sits second from the end because the chip receives one more line after each
        // SetMode.
        assertEquals("SetMode spt -05+03-10", phone.chip.received.get(phone.chip.received.size() - 2));
        connection.commandSetMode(recorder(), "eco", 10, 0, 9);
        phone.waitSeconds(1);
        // Zero gets a plus sign: 10, 0, 9 becomes +10+00+09.
        assertEquals("SetMode eco +10+00+09", phone.chip.received.get(phone.chip.received.size() - 2));

        int sent = phone.chip.received.size();
        results.clear();
        // "Q" fails at once, with no wait, and the chip's received count is unchanged, so the
        // letter is checked before sending.
        connection.commandSetFWMode(recorder(), "Q");
        assertEquals("[failed]", results.toString());
        assertEquals(sent, phone.chip.received.size());
        results.clear();
        // A lower-case letter is accepted and sent upper-cased as "FW Set X", and the callback
        // reports "FW mode X".
        connection.commandSetFWMode(recorder(), "x");
        phone.waitSeconds(1);
        assertEquals("[FW mode X]", results.toString());
        assertTrue(phone.chip.received.subList(sent, phone.chip.received.size()).contains("FW Set X"));

        TextView calibrating = (TextView) activity.findViewById(R.id.tv_activity_main_calibrating);
        View loading = activity.findViewById(R.id.ll_loading);
        // "Cal 40%" sets the label to the percentage and shows the overlay; pump() runs the posted
        // UI work before the checks.
        activity.calibrationReceived("Cal 40%");
        phone.pump();
        assertEquals("Calibrating... 40%", calibrating.getText().toString());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // "Cal complete" empties the label and hides the overlay with GONE.
        activity.calibrationReceived("Cal complete");
        phone.pump();
        assertEquals("", calibrating.getText().toString());
        assertEquals(View.GONE, loading.getVisibility());
        // An interruption after some progress leaves the overlay not visible, whether it ends GONE
        // or INVISIBLE.
        activity.calibrationReceived("Cal 60%");
        activity.calibrationReceived("Cal interrupted");
        phone.pump();
        assertFalse(loading.getVisibility() == View.VISIBLE);

        // Calibration that reports while the tumbler is being opened (J5, after the server's answer).
        activity.startTumbler();
        // Right after startTumbler, with no pump, the label already shows 20%, so this update is
        // applied at once.
        activity.calibrationReceived("Cal 20%");
        assertEquals("Calibrating... 20%", calibrating.getText().toString());
    }
}
