/*
 * Checks the preferences screen on a configured chip. Language changes apply at once and persist
 * across a restart. The push switch, and the row around it, toggle Utils.isPushEnabled and the
 * server-side active flag. Each button opens its screen, and Reconfigure leads to the car list.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.server.gcmUtils;
import ru.jalveza.rschip.stubs.Phone;
import ru.jalveza.rschip.utils.Utils;

/** J10: the language comes back at once and at the next start; the push switch; the buttons. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void languagesPushAndButtons() throws Exception {
        Phone phone = Flows.configured(1);
        phone.tap("button_ab_prefs", 0);
        // Tapping the Italian row selects its radio button and relabels the title immediately.
        phone.tap("pref_container_it", 0);
        assertTrue(phone.screen().contains("ab_title: Impostazioni"));
        assertTrue(phone.screen().contains("rb_pref_italiano: Italiano [x]"));
        // The view with id rb_pref_english selects Russian, as the title and getCurrLocale show;
        // rb_pref_eng, tapped further down, selects English.
        phone.tap("rb_pref_english", 0);
        assertTrue(phone.screen().contains("ab_title: Настройки"));
        assertEquals("ru", Utils.getCurrLocale(phone.activity()));
        // Stop and start recreate the activity. After eight seconds the mode button's label is
        // still Russian, so the choice was stored.
        phone.stop();
        phone.start();
        phone.waitSeconds(8);
        assertTrue(phone.screen().contains("button_mode3: Сток"));
        phone.tap("button_ab_prefs", 0);
        phone.tap("rb_pref_eng", 0);
        assertTrue(phone.screen().contains("ab_title: Preferences"));

        String token = gcmUtils.getCurrToken(phone.activity());
        assertEquals("true", phone.servers.tokens.get(token).get("active"));
        // Switching off saves the preference and updates the server: the token's active flag
        // becomes "false", and the switch shows the off drawable.
        phone.tap("ib_swipe_push_enabled", 0);
        phone.waitSeconds(1);
        assertFalse(Utils.isPushEnabled(phone.activity()));
        assertEquals(R.drawable.switch_off, shadowOf(((ImageButton) phone.view("ib_swipe_push_enabled", 0)).getDrawable()).getCreatedFromResId());
        assertEquals("false", phone.servers.tokens.get(token).get("active"));
        // The row around the switch does what the switch does.
        phone.tap("pref_container_notif", 0);
        phone.waitSeconds(1);
        assertTrue(Utils.isPushEnabled(phone.activity()));
        assertEquals("true", phone.servers.tokens.get(token).get("active"));

        phone.tap("button_pref_diagnostic", 0);
        assertTrue(phone.screen().contains("ab_title: Diagnostic"));
        phone.back();
        phone.tap("button_pref_custom", 0);
        assertTrue(phone.screen().contains("ab_title: Custom"));
        phone.back();
        phone.tap("button_pref_devices", 0);
        assertTrue(phone.screen().contains("ab_title: Devices nearby"));
        phone.back();
        // After a second's wait, Reconfigure shows the list of marks.
        phone.tap("bt_fragment_preferences_reconfigure", 0);
        phone.waitSeconds(1);
        assertTrue(phone.screen().contains("tv_cars_title: Audi"));
    }
}
