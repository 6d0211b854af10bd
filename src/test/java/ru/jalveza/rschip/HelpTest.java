/*
 * Opens help on a configured chip and checks the text of the car and chip details. It then taps
 * phone, site and e-mail and inspects the three started intents in that order: a dial, a view, and
 * a chooser that wraps a send whose subject names the program and modification.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.stubs.Phone;

/** J11: the support phone, site and e-mail intents, and the stored car and chip details. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Test
    public void intentsAndDetails() throws Exception {
        Phone phone = Flows.configured(1);
        phone.tap("button_ab_help", 0);
        // The details text combines the stored car names with the power, torque, serial number,
        // program, version and activation mode read from the chip.
        assertTrue(phone.screen().contains("tv_chip_ver: Audi A4 2.0 TFSI\n211hp 350nm\nSerial number: SN0007\n"
                + "Program P111-1, version 2.5, activation mode A"));

        phone.tap("tv_help_phone", 0);
        phone.tap("tv_help_enter_site", 0);
        phone.tap("bt_help_email", 0);
        assertEquals(Intent.ACTION_DIAL, phone.startedActivities.get(0).getAction());
        assertEquals("tel:+10000000000", phone.startedActivities.get(0).getDataString());
        assertEquals(Intent.ACTION_VIEW, phone.startedActivities.get(1).getAction());
        assertEquals("http://vendor.example/", phone.startedActivities.get(1).getDataString());
        // The mail is wrapped in a chooser, so its address and subject are read from EXTRA_INTENT.
        Intent chooser = phone.startedActivities.get(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Program P111-1, modification 000000000000111", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
