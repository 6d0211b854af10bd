package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.stubs.Phone;
import ru.jalveza.rschip.utils.DeviceStatus;

/** J6: the mode buttons and the tumbler set the chip's mode; a lost link ends in Reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ModeTest {
    @Test
    public void buttonsAndDragSetModeAndReconnectAfterDrop() throws Exception {
        Phone phone = Flows.configured(1);
        assertTrue(phone.screen().contains("ab_tv_device_name: ...07"));

        // On a turbo chip the fourth button is the custom mode, as the tumbler's last position.
        phone.tap("button_mode4", 0);
        phone.waitSeconds(2.5);
        assertEquals("cst", phone.chip.mode);

        phone.tap("button_mode3", 0);
        phone.waitSeconds(2.5);
        assertEquals("stc", phone.chip.mode);
        assertEquals("+00+00+00", phone.chip.custom);
        assertEquals("stc", DeviceStatus.getMode());

        phone.drag("rl_tumbler", 0.95f);
        phone.waitSeconds(2.5);
        // On a turbo chip the tumbler's last position sends the custom mode.
        assertEquals("cst", phone.chip.mode);
        assertEquals(3, phone.activity().getTumblerFragment().modeToSet);

        phone.chip.drop();
        phone.tap("button_mode1", 0);
        phone.waitSeconds(12);
        assertTrue(phone.screen().contains("Connection lost"));
        int logins = phone.chip.received.size();
        phone.tap("button1", 0);
        phone.waitSeconds(6);
        assertTrue(phone.chip.received.subList(logins, phone.chip.received.size()).contains("Auth 1234"));
    }
}
