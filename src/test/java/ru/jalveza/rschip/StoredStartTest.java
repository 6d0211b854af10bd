/*
 * Starts the app with a chip already stored by Flows.storeChip and checks that it lands on the
 * tumbler logged in. The chip's received list must hold the Auth command, DeviceStatus must report
 * the chip's mode, and the action bar and tumbler screen must show the device and car names with
 * the active indicator.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.fragments.TumblerFragment;
import ru.jalveza.rschip.stubs.Phone;
import ru.jalveza.rschip.utils.DeviceStatus;

/** J12: a start with a stored chip goes to the tumbler and logs in with the stored password. */
@RunWith(RobolectricTestRunner.class)
public class StoredStartTest {
    @Test
    public void storedChipOpensTheTumblerLoggedIn() throws Exception {
        Phone phone = new Phone();
        Flows.storeChip(phone);
        phone.start();
        // Eight seconds of real time let the exchange with the chip's reader and writer threads
        // finish, each answer being paced by 150 ms.
        phone.waitSeconds(8);
        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TumblerFragment);
        assertTrue(phone.chip.received.contains("Auth 1234"));
        assertEquals("spt", DeviceStatus.getMode());
        assertEquals(1, phone.activity().getTumblerFragment().modeToSet);
        String screen = phone.screen();
        assertTrue(screen.contains("ab_tv_device_name: ...07"));
        assertTrue(screen.contains("tv_car_name_tumbler_fragment: Audi A4 2.0 TFSI"));
        // getCreatedFromResId names the drawable resource that was loaded into the indicator.
        assertEquals(R.drawable.indicator_active,
                shadowOf(((ImageView) phone.view("ab_indicator", 0)).getDrawable()).getCreatedFromResId());
    }
}
