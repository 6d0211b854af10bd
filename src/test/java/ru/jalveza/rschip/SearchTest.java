package ru.jalveza.rschip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.adapters.BluetoothListAdapter;
import ru.jalveza.rschip.stubs.Phone;

/** J2: with nothing near, the "no devices" label after 13 s; pull to refresh scans again and lists the chip alone, whose radio uncovers Connect. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void nothingFoundThenRefreshListsOnlyTheChip() throws Exception {
        Phone phone = new Phone();
        phone.devicesInRange = false;
        Flows.toSearch(phone);
        phone.waitSeconds(11);
        assertFalse(phone.screen().contains("No devices found"));
        phone.waitSeconds(3);
        assertTrue(phone.screen().contains("No devices found"));

        phone.devicesInRange = true;
        phone.drag("sl_bluetooth_devices", 1f);
        String screen = phone.screen();
        assertTrue(screen.contains("tv_bt_list_item: ...07"));
        assertFalse(screen.contains("...12"));
        assertFalse(screen.contains("...33"));
        assertFalse(screen.contains("No devices found"));
        assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.connect_inactive).getVisibility());

        phone.tap("lv_bluetooth_devices", 0);
        assertTrue(phone.screen().contains("rb_selected [x]"));
        assertEquals(View.GONE, phone.activity().findViewById(R.id.connect_inactive).getVisibility());

        // A refresh resets the choice, then binds the rows again: the checked row's old listener
        // must not choose it anew and uncover Connect.
        ListView list = (ListView) phone.view("lv_bluetooth_devices", 0);
        BluetoothListAdapter adapter = (BluetoothListAdapter) list.getAdapter();
        adapter.resetCheck();
        adapter.resetSelectedDevice();
        adapter.getView(0, list.getChildAt(0), list);
        assertEquals(-1, adapter.getSelectedDevice());
        assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.connect_inactive).getVisibility());
    }
}
