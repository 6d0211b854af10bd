// Stand-in for the tuning chip (a device): it answers the text protocol that BluetoothConnection
// and DeviceStatus.parseStatus define over Robolectric's Bluetooth sockets (one link for each
// socket, see ShadowChipDevice), keeping its own state, which starts from stubs/data/chip.properties.
package ru.jalveza.rschip.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Chip {
    /** Time between two writes, so that each answer reaches the app in a read of its own. */
    private static final long PACE_MS = 150;

    public final String name, mac, others;
    private final String password, serial, version, subversion, programs;
    public volatile String modification, program, mode, custom, fw, errors;
    /** Every command received, in order, as the app sent it (without the framing). */
    public final List<String> received = new ArrayList<>();
    private boolean loggedIn;
    /** A test may silence the chip: it then takes commands and answers none. */
    public volatile boolean silent;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    /** The chip that is powered on; an earlier one (from an earlier test) stops listening. */
    static volatile Chip current;

    public Chip() throws IOException {
        Properties p = new Properties();
        p.load(new InputStreamReader(Chip.class.getClassLoader().getResourceAsStream("chip.properties"), StandardCharsets.UTF_8));
        name = p.getProperty("name");
        mac = p.getProperty("mac");
        password = p.getProperty("password");
        serial = p.getProperty("serial");
        version = p.getProperty("version");
        subversion = p.getProperty("subversion");
        modification = p.getProperty("modification");
        program = p.getProperty("program");
        programs = p.getProperty("programs");
        mode = p.getProperty("mode");
        custom = p.getProperty("custom");
        fw = p.getProperty("fw");
        errors = p.getProperty("errors");
        others = p.getProperty("others");
    }

    private static final String[] KEPT = {"modification", "program", "mode", "custom", "fw", "errors"};

    /** Keeps what the chip holds in a file, as its flash memory keeps it between runs. */
    public void save(File file) throws IOException {
        Properties p = new Properties();
        for (String key : KEPT) p.setProperty(key, String.valueOf((Object) ReflectionHelpers.getField(this, key)));
        try (FileWriter out = new FileWriter(file)) {
            p.store(out, "chip stand-in state");
        }
    }

    public void restore(File file) throws IOException {
        if (!file.exists()) return;
        Properties p = new Properties();
        try (FileReader in = new FileReader(file)) {
            p.load(in);
        }
        for (String key : KEPT) ReflectionHelpers.setField(this, key, p.getProperty(key));
    }

    /** The chip as the phone's Bluetooth sees it: a named classic device at the chip's MAC. */
    public BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        return device;
    }

    /** Powers the chip on: from now on each socket the app opens reaches it. */
    public void powerOn() {
        current = this;
        device();
        Thread watcher = new Thread(() -> {
            while (current == this) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                for (Link l : links)
                    if ("CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(l.shadow, "state")))) {
                        l.end();
                        links.remove(l);
                    }
            }
            for (Link l : links) l.end();
        }, "chip-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** A socket the app opened to the chip: a fresh link, with the chip logged out. */
    static void link(BluetoothSocket socket) {
        Chip chip = current;
        if (chip == null) return;
        synchronized (chip) {
            chip.loggedIn = false;
        }
        chip.links.add(chip.new Link(socket));
    }

    /** The link is lost: the app's next read fails, and a later connect finds the chip again. */
    public void drop() {
        for (Link l : links) {
            try {
                l.socket.getInputStream().close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Answers one command; the answers and calibration steps it returns go out one write each. */
    synchronized List<String> answer(String command) {
        received.add(command);
        List<String> out = new ArrayList<>();
        String[] words = command.split(" ");
        String verb = words[0];
        if (verb.equals("Ping")) {
            out.add("OK");
        } else if (verb.equals("Auth")) {
            loggedIn = command.equals("Auth " + password);
            out.add(loggedIn ? "authorized" : "access denied");
        } else if (verb.equals("Reset")) {
            loggedIn = false;
        } else if (!loggedIn && (verb.equals("Get_Status") || verb.equals("Get_id") || verb.equals("FW")
                || verb.equals("SetMode") || verb.equals("PrepareConfig") || verb.equals("ConfigS") || verb.equals("Restore"))) {
            out.add("not authorized");
        } else if (verb.equals("Get_Status")) {
            String[] codes = errors.trim().isEmpty() ? new String[0] : errors.trim().split(" ");
            out.add(version + " " + subversion + " " + modification + " " + program + " " + programs + " "
                    + mode + " " + custom + " " + String.format("%02d", codes.length) + (codes.length > 0 ? " " + String.join(" ", codes) : ""));
        } else if (verb.equals("Get_id")) {
            out.add(serial);
        } else if (command.equals("FW Get")) {
            out.add("FW mode ?" + fw);
        } else if (verb.equals("FW") && words.length == 3 && words[1].equals("Set")) {
            fw = words[2];
            out.add("FW mode " + fw);
        } else if (verb.equals("SetMode") && words.length == 3 && words[2].matches("([+-]\\d\\d){3}")) {
            mode = words[1];
            custom = words[2];
            out.add("Mode " + mode);
            calibrate(out);
        } else if (verb.equals("PrepareConfig")) {
            out.add("ready");
        } else if (verb.equals("ConfigS") && words.length >= 5) {
            modification = words[1];
            program = words[2];
            out.add("Configured");
            calibrate(out);
        } else if (verb.equals("Restore")) {
            out.add("Restore complete");
        } else {
            out.add("unknown command");
        }
        return out;
    }

    private static void calibrate(List<String> out) {
        for (int percent = 20; percent < 100; percent += 20) out.add("Cal " + percent + "%");
        out.add("Cal complete");
    }

    /** One connection: a reader of the app's commands and one writer thread that lives as long as the link. */
    private class Link {
        final BluetoothSocket socket;
        final ShadowBluetoothSocket shadow;
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        volatile boolean ended;

        Link(BluetoothSocket socket) {
            this.socket = socket;
            this.shadow = shadowOf(socket);
            Thread reader = new Thread(this::read, "chip-reader");
            reader.setDaemon(true);
            reader.start();
            Thread writer = new Thread(this::write, "chip-writer");
            writer.setDaemon(true);
            writer.start();
        }

        void end() {
            ended = true;
        }

        private void read() {
            InputStream in = shadow.getOutputStreamSink();
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            while (!ended) {
                int b;
                try {
                    b = in.read();
                } catch (IOException e) {
                    // The app writes from short-lived threads: a pipe whose last writer has ended
                    // reports "Pipe broken" until the next write comes.
                    sleep(20);
                    continue;
                }
                if (b < 0) return;
                if (b == 0) {
                    String text = command.toString(StandardCharsets.UTF_8).replace("\n", "");
                    command.reset();
                    if (!text.isEmpty() && !silent) outbox.addAll(answer(text));
                } else {
                    command.write(b);
                }
            }
        }

        private void write() {
            OutputStream out = shadow.getInputStreamFeeder();
            while (!ended) {
                try {
                    String message = outbox.poll(100, TimeUnit.MILLISECONDS);
                    if (message == null) continue;
                    sleep(PACE_MS);
                    // One trailing byte that the app drops.
                    out.write((message + "\r").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (InterruptedException | IOException e) {
                    return;
                }
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
