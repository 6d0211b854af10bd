/*
 * Opens the custom screen on a configured chip and checks the three pickers and the Apply button.
 * With unchanged values, Apply shows the inactive background and sends nothing. After scrolling,
 * the labels, the button, the SetMode command and DeviceStatus all change. The values survive
 * leaving the screen and are sent again with the third mode.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.stubs.Phone;
import ru.jalveza.rschip.utils.DeviceStatus;

/** J8: the custom pickers, Apply only when a value differs, and the applied values kept. */
@RunWith(RobolectricTestRunner.class)
public class CustomTest {
    /**
     * Returns the drawable resource id that the Apply button's background was created from, read
     * through Robolectric's shadow.
     */
    private static int applyBackground(Phone phone) {
        return shadowOf(phone.view("button_custom_confirm", 0).getBackground()).getCreatedFromResId();
    }

    @Test
    public void pickApplyAndKeepTheValues() throws Exception {
        Phone phone = Flows.configured(1);
        phone.tap("button_ab_prefs", 0);
        phone.tap("button_pref_custom", 0);
        assertTrue(phone.screen().contains("tv_custom1: 0\ntv_custom2: 0\ntv_custom3: 0\n"));
        assertEquals(R.drawable.button_update_inactive, applyBackground(phone));
        int sent = phone.chip.received.size();
        phone.tap("button_custom_confirm", 0);
        phone.waitSeconds(1);
        assertEquals(sent, phone.chip.received.size());

        // Scrolling by -80 moves the first picker to +2, and scrolling by 120 moves the third to
        // -3, so a negative scroll raises the value.
        phone.scroll("scroll_custom1", -80);
        phone.scroll("scroll_custom3", 120);
        assertTrue(phone.screen().contains("tv_custom1: +2\ntv_custom2: 0\ntv_custom3: -3\n"));
        assertEquals(R.drawable.button_up_active_background_rotated, applyBackground(phone));
        phone.tap("button_custom_confirm", 0);
        phone.waitSeconds(3);
        // The mode part is read from DeviceStatus, so this line does not depend on which mode the
        // chip is in.
        assertTrue(phone.chip.received.contains("SetMode " + DeviceStatus.getMode() + " +02+00-03"));
        assertEquals(2, DeviceStatus.getCustom1());
        assertEquals(-3, DeviceStatus.getCustom3());
        assertEquals(R.drawable.button_update_inactive, applyBackground(phone));

        phone.back();
        phone.tap("button_pref_custom", 0);
        assertTrue(phone.screen().contains("tv_custom1: +2\ntv_custom2: 0\ntv_custom3: -3\n"));
        phone.back();
        phone.back();
        phone.tap("button_mode3", 0);
        phone.waitSeconds(2);
        // The third button sends mode stc with the kept custom values; the command is second from
        // the end.
        assertEquals("SetMode stc +02+00-03", phone.chip.received.get(phone.chip.received.size() - 2));
    }
}
