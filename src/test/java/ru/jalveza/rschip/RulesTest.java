/*
 * Unit checks of the parsing and naming rules the flow tests rely on. DeviceStatus.parseStatus
 * splits a space-separated status line, and StringsUtils.checkBluetoothName accepts only whole
 * chip names ending in one or two digits. ParseTask.parseResponse turns server JSON into marks,
 * models or modifications according to the level argument.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.jalveza.rschip.server.Mark;
import ru.jalveza.rschip.server.Modification;
import ru.jalveza.rschip.server.Model;
import ru.jalveza.rschip.server.ParseTask;
import ru.jalveza.rschip.server.ResponseElement;
import ru.jalveza.rschip.utils.DeviceStatus;
import ru.jalveza.rschip.utils.StringsUtils;

/** The rules the jobs rest on: the chip's status, its name, and the server's lists. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void parseStatusReadsEveryField() {
        // The status line holds, in order: version, subversion, modification, program, three
        // three-letter programs packed together, the current mode, three signed two-digit custom
        // values, the error count and the errors. Here the count 02 is followed by the codes 05
        // and 17.
        DeviceStatus.parseStatus("02 05 111 P111-1 sppsptstc spt -03+12-00 02 05 17", true);
        assertEquals(2, DeviceStatus.getSoftwareVersion());
        assertEquals(5, DeviceStatus.getSoftwareSubversion());
        assertEquals("000000000000111", DeviceStatus.getModification());
        assertEquals("P111-1", DeviceStatus.getProgramVersion());
        assertEquals("spp", DeviceStatus.getProgram1());
        assertEquals("spt", DeviceStatus.getProgram2());
        assertEquals("stc", DeviceStatus.getProgram3());
        assertEquals("spt", DeviceStatus.getMode());
        assertEquals(-3, DeviceStatus.getCustom1());
        assertEquals(12, DeviceStatus.getCustom2());
        assertEquals(0, DeviceStatus.getCustom3());
        assertEquals(Arrays.asList(5, 17), DeviceStatus.getErrors());
        // Passing true as the second argument makes the chip turbo, while the null passed below
        // gives a non-turbo chip.
        assertTrue(DeviceStatus.isTurbo());

        // A short modification such as 111 is left-padded with zeros to 15 digits, while a full
        // 15-digit one stays as is. An error count of 00 gives an empty list.
        DeviceStatus.parseStatus("01 00 123456789012345 P1 sppsptstc eco +00+00+00 00", null);
        assertEquals("123456789012345", DeviceStatus.getModification());
        assertTrue(DeviceStatus.getErrors().isEmpty());
        assertFalse(DeviceStatus.isTurbo());
    }

    @Test
    public void chipNamesArePrefixDashOneOrTwoDigits() {
        // Both chip prefixes pass, with either case for the letter after "RS", followed by a dash
        // and one or two digits.
        for (String name : new String[]{"RSchip-1", "RSturbo-07", "RSChip-12", "RSTurbo-9"})
            assertTrue(name, StringsUtils.checkBluetoothName(name));
        // The match covers the whole name. A leading character, a trailing space, three digits, no
        // digits or a missing dash all fail, and a lower-case "rs" fails too.
        for (String name : new String[]{"RSchip-123", "RSchip-", "RSchip7", "rschip-1", "xRSchip-1", "Headset-12", "RSchip-1 "})
            assertFalse(name, StringsUtils.checkBluetoothName(name));
    }

    @Test
    public void parseResponseBuildsEachLevel() {
        // Level 0 yields a Mark with no parent; at levels 1 and 2 the given parent is attached to
        // each element.
        ArrayList<ResponseElement> marks = ParseTask.parseResponse("{\"data\":[{\"id\":\"1\",\"title\":\"Audi\"}]}", 0, null);
        assertTrue(marks.get(0) instanceof Mark);
        assertEquals("Audi", marks.get(0).getTitle());
        assertNull(marks.get(0).getParent());

        ArrayList<ResponseElement> models = ParseTask.parseResponse("{\"data\":[{\"id\":\"11\",\"title\":\"A4\"}]}", 1, marks.get(0));
        assertTrue(models.get(0) instanceof Model);
        assertEquals("Audi", models.get(0).getParent().getTitle());

        ArrayList<ResponseElement> mods = ParseTask.parseResponse(
                "{\"data\":[{\"id\":\"111\",\"title\":\"2.0\",\"hp\":\"211\",\"nm\":\"350\"},{\"id\":\"112\",\"title\":\"1.8\"}]}", 2, models.get(0));
        assertTrue(mods.get(0) instanceof Modification);
        // Modification ids are zero-padded to 15 characters, as in the status line, and a missing
        // hp gives an empty string, not null.
        assertEquals("000000000000111", mods.get(0).getId());
        assertEquals("211", mods.get(0).getHp());
        assertEquals("350", mods.get(0).getNm());
        assertEquals("", mods.get(1).getHp());
        assertEquals("A4", mods.get(1).getParent().getTitle());

        // Input that is not JSON returns null rather than throwing or returning an empty list.
        assertNull(ParseTask.parseResponse("not json", 0, null));
    }
}
