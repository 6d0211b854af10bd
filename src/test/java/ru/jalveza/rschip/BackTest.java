/*
 * Robolectric test of the back key on each screen. Each helper call opens a screen by tapping a
 * view, presses back and expects the previous screen's marker text. The run also checks three
 * cases: back is swallowed while MainActivity's loading state is on, back on the main screen
 * finishes the activity, and back on the first device search finishes it too.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.stubs.Phone;

/** J14: back on each screen, as MainActivity.onBackPressed says. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    /**
     * Taps the first view with the id name open, goes back and asserts that the screen dump
     * contains title. The opened id serves as the assertion message.
     */
    private static void backTo(Phone phone, String open, String title) {
        phone.tap(open, 0);
        phone.back();
        assertTrue(open, phone.screen().contains(title));
    }

    @Test
    public void backOnEveryScreen() throws Exception {
        // Another modification than the chip's: the app counts itself configured.
        Phone phone = Flows.configured(0);
        backTo(phone, "button_ab_help", "button_mode1");
        backTo(phone, "button_ab_prefs", "button_mode1");
        phone.tap("button_ab_prefs", 0);
        backTo(phone, "button_pref_diagnostic", "ab_title: Preferences");
        backTo(phone, "button_pref_custom", "ab_title: Preferences");
        backTo(phone, "button_pref_devices", "ab_title: Preferences");
        // Reconfigure moves on to another screen, and one simulated second passes before back is
        // pressed.
        phone.tap("bt_fragment_preferences_reconfigure", 0);
        phone.waitSeconds(1);
        phone.back();
        assertTrue(phone.screen().contains("ab_title: Preferences"));

        // While loading is on, back leaves Preferences in place; after stopLoading, the same key
        // returns to the mode buttons, and one more back finishes the activity.
        MainActivity.startLoading();
        phone.back();
        assertTrue(phone.screen().contains("ab_title: Preferences"));
        MainActivity.stopLoading();
        phone.back();
        assertTrue(phone.screen().contains("button_mode1"));
        phone.back();
        assertTrue(phone.activity().isFinishing());
    }

    @Test
    public void backOnTheFirstSearchClosesTheApp() throws Exception {
        Phone phone = Flows.toSearch();
        assertFalse(phone.activity().isFinishing());
        phone.back();
        assertTrue(phone.activity().isFinishing());
    }
}
