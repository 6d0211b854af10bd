// The start command: runs the app on the Robolectric phone (stubs/phone/.../Phone.java) with the
// chip and server stand-ins, reading typed commands, one a line, from standard input and printing
// the screen after each. Commands: tap ID [N], type ID TEXT, back, swipe ID left|right,
// drag ID FRACTION, scroll ID PIXELS, wait SECONDS, show, shot FILE, drop, quit.
package ru.jalveza.rschip.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhoneSession.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        File storage = new File("target/phone-storage");
        phone.restoreStorage(storage);
        try {
            session(phone);
        } finally {
            phone.saveStorage(storage);
        }
    }

    private void session(Phone phone) throws Exception {
        phone.start();
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        int toasts = 0;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                switch (w[0]) {
                    case "tap": phone.tap(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": phone.back(); break;
                    case "swipe": phone.swipe(w[1], w[2].equals("left")); break;
                    case "drag": phone.drag(w[1], Float.parseFloat(w[2])); break;
                    case "scroll": phone.scroll(w[1], Integer.parseInt(w[2])); break;
                    case "wait": phone.waitSeconds(Double.parseDouble(w[1])); break;
                    case "show": break;
                    case "shot": phone.shot(w[1]); System.out.println("wrote " + w[1]); break;
                    case "drop": phone.chip.drop(); phone.waitSeconds(0.5); break;
                    case "quit": return;
                    default: System.out.println("unknown command: " + w[0]); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            for (int t = toasts; t < ShadowToast.shownToastCount(); t++)
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            while (!phone.startedActivities.isEmpty())
                System.out.println("[intent] " + phone.startedActivities.remove(0).toUri(0));
            if (phone.activity().isFinishing()) {
                System.out.println("[app closed]");
                return;
            }
            System.out.print(phone.screen());
        }
    }
}
