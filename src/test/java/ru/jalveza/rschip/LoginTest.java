/*
 * Walks the password dialog. A three-character password is refused without contacting the chip and
 * stays in the field after the message is dismissed. A wrong password, and a chip that ignores
 * Ping, both end in the connection error. The right password reaches the car selector after a
 * fixed command sequence and fills in DeviceStatus.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.fragments.CarSelectorFragment;
import ru.jalveza.rschip.stubs.Phone;
import ru.jalveza.rschip.utils.DeviceStatus;

/** J3: a short password is refused, a wrong one ends in the connection problem, the right one logs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void passwordsAndTheLoginToTheCarSelector() throws Exception {
        Phone phone = Flows.toSearch();
        phone.tap("lv_bluetooth_devices", 0);
        phone.tap("tv_connect", 0);
        phone.type("et_bluetooth_password", "123");
        phone.tap("button_bt_dialog_ok", 0);
        assertTrue(phone.screen().contains("The password has at least 4 characters."));
        phone.tap("button2", 0);
        assertTrue(phone.screen().contains("et_bluetooth_password: 123"));
        // The length check runs before any Bluetooth traffic, so the stub chip has received
        // nothing.
        assertTrue(phone.chip.received.isEmpty());

        phone.type("et_bluetooth_password", "9999");
        phone.tap("button_bt_dialog_ok", 0);
        phone.waitSeconds(6);
        assertTrue(phone.screen().contains("Could not connect to the chip."));
        phone.tap("button2", 0);

        // A chip that never answers the Ping ends there too, after three tries.
        phone.chip.silent = true;
        Flows.login(phone, "1234");
        phone.waitSeconds(5);
        assertTrue(phone.screen().contains("Could not connect to the chip."));
        phone.tap("button2", 0);
        phone.chip.silent = false;

        phone.chip.received.clear();
        Flows.login(phone, "1234");
        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarSelectorFragment);
        assertTrue(phone.screen().contains("tv_cars_title: Audi"));
        // After received is cleared, the login sends exactly these five commands in this order; an
        // added or reordered command fails the test.
        assertEquals("[Ping, Auth 1234, Get_Status, Get_id, FW Get]", phone.chip.received.toString());
        assertEquals("SN0007", DeviceStatus.getSerialNumber());
        assertEquals("000000000000111", DeviceStatus.getModification());
        assertEquals(3, DeviceStatus.getReconfCount());
    }
}
