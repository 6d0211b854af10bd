/*
 * Drives the app through a Phone from the first launch to a relaunch: the splash fragment, then
 * the tutorial, whose link and pages are checked, then the device search. Bluetooth starts off, so
 * the app's enable request is answered and counted by Phone.pump. After the finish button, the
 * activity is destroyed and started again, and the container must then show the search after the
 * splash.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.fragments.BluetoothSearchFragment;
import ru.jalveza.rschip.fragments.SplashFragment;
import ru.jalveza.rschip.fragments.TutorialFragment;
import ru.jalveza.rschip.stubs.Phone;

/** J1: the splash, then on a first run the tutorial, whose last page leads to the device search. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunShowsTutorialThenLaterRunsTheSearch() throws Exception {
        Phone phone = new Phone();
        phone.bluetoothOn = false;
        phone.start();
        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SplashFragment);
        // waitSeconds runs the main looper alongside real time, so the splash's delayed switch
        // gets its turn.
        phone.waitSeconds(2.5);
        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TutorialFragment);
        assertEquals(1, phone.enablePrompts);

        phone.tap("tv_tutor_become_client_link", 0);
        // Phone.pump moves each started activity except Bluetooth enable or discoverable requests
        // into startedActivities, so index 0 is the link's intent.
        Intent site = phone.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://vendor.example/", site.getDataString());

        // Five left swipes from page 0 reach page 5; a red circle5 and a grey circle0 show that
        // the indicator follows the page.
        for (int page = 1; page <= 5; page++) phone.swipe("pager_tutorial", true);
        assertEquals(R.drawable.red_circle, shadowOf(((ImageView) phone.view("circle5", 0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.grey_circle, shadowOf(((ImageView) phone.view("circle0", 0)).getDrawable()).getCreatedFromResId());
        phone.swipe("pager_tutorial", false);
        assertTrue(phone.screen().contains("Attention! Do not switch the ignition off"));
        phone.swipe("pager_tutorial", true);
        // Phone.view finds only shown views, so the button is reached only on the page the pager
        // shows.
        phone.tap("bt_finish_tutor", 0);
        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BluetoothSearchFragment);

        // Stop and start reuse this Phone, so the app's storage and the powered chip carry over to
        // the relaunch.
        phone.stop();
        phone.start();
        phone.waitSeconds(2.5);
        assertTrue(phone.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BluetoothSearchFragment);
    }
}
