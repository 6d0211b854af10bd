package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.fragments.CarSelectorFragment;
import ru.jalveza.rschip.stubs.Phone;
import ru.jalveza.rschip.utils.DeviceStatus;

/** J3: Connect on the found chip, the password, and the login that ends in the car selector. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void rightPasswordLogsInAndShowsMarks() throws Exception {
        Phone phone = new Phone();
        phone.start();
        phone.waitSeconds(2.5);
        phone.tap("pager_tutorial", 5);
        phone.tap("bt_finish_tutor", 0);
        phone.tap("lv_bluetooth_devices", 0);
        phone.tap("tv_connect", 0);
        phone.type("et_bluetooth_password", "1234");
        phone.tap("button_bt_dialog_ok", 0);
        phone.waitSeconds(6);

        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CarSelectorFragment);
        assertTrue(phone.screen().contains("tv_cars_title: Audi"));
        assertEquals("[Ping, Auth 1234, Get_Status, Get_id, FW Get]", phone.chip.received.toString());
        assertEquals("SN0007", DeviceStatus.getSerialNumber());
        assertEquals(3, DeviceStatus.getReconfCount());
    }
}
