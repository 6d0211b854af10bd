/*
 * Walks the car selector after login. Marks arrive sorted by title, and a modification row shows
 * its title, power and torque. Choosing one shows the chosen car, the reconfiguration count and a
 * Connect button. The model tab and the back key each step one level back.
 */
package ru.jalveza.rschip;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jalveza.rschip.stubs.Phone;

/** J4: marks, models and modifications from the server, sorted; the warning's count; tabs and back step back. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
    @Test
    public void marksModelsModificationsAndBack() throws Exception {
        Phone phone = Flows.toSearch();
        Flows.login(phone, "1234");
        // Rows are joined with newlines in the dump, so this checks both the order and that no row
        // sits between the two marks.
        assertTrue(phone.screen().contains("tv_cars_title: Audi\ntv_cars_title: Skoda\n"));

        Flows.pickCar(phone, 0, 1, 0);
        String screen = phone.screen();
        assertTrue(screen.contains("tv_cars_title: 1.8 TFSI\ntv_cars_hp:  (170 hp\ntv_cars_nm: , 320 nm)\ntv_cars_title: 2.0 TFSI"));
        assertTrue(screen.contains("tv_car_chosen: Audi A4 1.8 TFSI 170hp 320nm"));
        assertTrue(screen.contains("tvReconnectWarning: Reconfigurations left: 3"));
        assertTrue(screen.contains("tvConnect: Connect"));

        // Tapping the model tab returns to the model list. Each back then climbs one level, from
        // models to marks and from marks to the device list.
        phone.tap("tvModel", 0);
        assertTrue(phone.screen().contains("tv_cars_title: A3\ntv_cars_title: A4\n"));
        phone.back();
        assertTrue(phone.screen().contains("tv_cars_title: Audi\ntv_cars_title: Skoda\n"));
        phone.back();
        assertTrue(phone.screen().contains("ab_title: Devices nearby"));
    }
}
