/*
 * Checks the update button against the servers' catalogue with a stored chip. The chip's program
 * first matches and the check reports no updates. The first catalogue entry's title is then
 * raised, so a check offers an update and a further tap installs it. After Help and back, one more
 * check finds nothing and sends the chip no ConfigS command.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.jalveza.rschip.stubs.Phone;

/** J7: the chip's older program is updated; afterwards, back from another screen, the check finds no updates. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void sameProgramGivesNoUpdatesThenServersNewerOneIsInstalled() throws Exception {
        Phone phone = new Phone();
        phone.chip.program = "P111-1";
        Flows.storeChip(phone);
        phone.start();
        phone.waitSeconds(9);
        // No toast during startup, so the toast read at 172 can only come from the tap.
        assertEquals(0, ShadowToast.shownToastCount());
        phone.tap("button_tumbler_update", 0);
        phone.waitSeconds(2);
        assertEquals("No updates", ShadowToast.getTextOfLatestToast());

        // Editing the servers' catalogue in place changes what the next check receives.
        phone.servers.catalogue.getAsJsonArray("settings").get(0).getAsJsonObject().addProperty("title", "P111-2");
        phone.tap("button_tumbler_update", 0);
        phone.waitSeconds(2);
        assertTrue(phone.screen().contains("button_tumbler_update: Update available"));
        phone.tap("button_tumbler_update", 0);
        phone.waitSeconds(6);
        assertEquals("P111-2", phone.chip.program);
        // Chip.answer stores the ConfigS command's second and third words as modification and
        // program, which is why chip.program reads P111-2.
        assertTrue(phone.chip.received.contains("ConfigS 000000000000111 P111-2 +05+03-02 FIRMWARE-111"));

        phone.tap("button_ab_help", 0);
        phone.back();
        phone.waitSeconds(2);
        ShadowToast.reset();
        // Counting the commands received so far lets 191 look only at what this last check sent.
        int sent = phone.chip.received.size();
        phone.tap("button_tumbler_update", 0);
        phone.waitSeconds(6);
        assertEquals("No updates", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.chip.received.subList(sent, phone.chip.received.size()).stream().noneMatch(c -> c.startsWith("ConfigS")));
    }
}
