package ru.jalveza.rschip;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import ru.jalveza.rschip.stubs.Phone;

/** The user's steps that several job tests share. */
class Flows {
    /** A first run through the tutorial to the device search. */
    static Phone toSearch() throws Exception {
        return toSearch(new Phone());
    }

    /** The same on a phone set up beforehand. */
    static Phone toSearch(Phone phone) {
        phone.start();
        phone.waitSeconds(2.5);
        phone.tap("pager_tutorial", 5);
        phone.tap("bt_finish_tutor", 0);
        return phone;
    }

    /** Logs in to the found chip with that password. */
    static void login(Phone phone, String password) {
        phone.tap("lv_bluetooth_devices", 0);
        phone.tap("tv_connect", 0);
        phone.type("et_bluetooth_password", password);
        phone.tap("button_bt_dialog_ok", 0);
        phone.waitSeconds(6);
    }

    /** Picks mark, model and modification by their rows in the car selector (sorted by title). */
    static void pickCar(Phone phone, int mark, int model, int modification) {
        phone.tap("list", mark);
        phone.waitSeconds(1);
        phone.tap("list", model);
        phone.waitSeconds(1);
        phone.tap("list", modification);
    }

    /** The app's storage after a configuration of the chip (as J5 leaves it), for a start with a stored chip. */
    static void storeChip(Phone phone) {
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE).edit();
        prefs.putString("BLUETOOTH_MAC_ADDRESS", phone.chip.mac).putString("BLUETOOTH_PASSWORD", "1234")
                .putBoolean("isLastTurbo", true).putBoolean("TUTORIAL_ENDED", true)
                .putString("MODEL_NAME", "Audi A4").putString("CAR_NAME", "2.0 TFSI").commit();
    }

    /** From a first run to the tumbler, configured for Audi A4 with the modification at that row. */
    static Phone configured(int modification) throws Exception {
        Phone phone = toSearch();
        login(phone, "1234");
        pickCar(phone, 0, 1, modification);
        phone.tap("tvConnect", 0);
        if (modification == 0) phone.tap("button1", 0);
        phone.waitSeconds(8);
        return phone;
    }
}
