// Stand-in for the phone: Robolectric runs MainActivity as a phone would, and this class does the
// phone's part around it (Bluetooth permissions and the enable prompt, discovery that finds the
// chip, the app's services, sound) and the user's part (taps, typing, swipes, drags, back).
// The start command (PhoneSession) and the tests drive the app through it.
package ru.jalveza.rschip.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.jalveza.rschip.activities.MainActivity;

public class Phone {
    public final Chip chip;
    public final Servers servers;
    public final List<Intent> startedActivities = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private boolean discoveryReported;
    /** Whether discovery finds the chip and the other devices near the phone. */
    public boolean devicesInRange = true;
    /** Whether Bluetooth is on when the app starts. */
    public boolean bluetoothOn = true;
    /** How often the app asked for Bluetooth to be turned on. */
    public int enablePrompts;

    public Phone() throws IOException {
        servers = Servers.start();
        chip = new Chip();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        chip.powerOn();
    }

    /** The phone's storage of the app (its preferences), the chip's memory and the servers' state, kept in a folder between starts. */
    public void restoreStorage(File folder) throws IOException {
        copy(new File(folder, "shared_prefs"), prefsFolder());
        chip.restore(new File(folder, "chip.properties"));
        servers.restore(new File(folder, "servers.json"));
    }

    public void saveStorage(File folder) throws IOException {
        copy(prefsFolder(), new File(folder, "shared_prefs"));
        chip.save(new File(folder, "chip.properties"));
        servers.save(new File(folder, "servers.json"));
    }

    private static File prefsFolder() {
        return new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File f : files) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Launches the app as the phone's launcher would. */
    public MainActivity start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return activity();
    }

    /** Closes the app, as when the user swipes it away. */
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        pump();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Real time passes while the main looper runs and its clock follows. */
    public void waitSeconds(double seconds) {
        long last = System.currentTimeMillis(), end = last + (long) (seconds * 1000);
        while (last < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            long now = Math.min(System.currentTimeMillis(), end);
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            frame();
            pump();
        }
    }

    /** Runs what is due on the main looper and does what the phone does for the app. */
    public void pump() {
        ShadowLooper.idleMainLooper();
        if (controller == null) return;
        ShadowActivity shadowActivity = shadowOf(activity());
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowActivity.getNextStartedActivityForResult()) != null) {
            String action = forResult.intent.getAction();
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action) || BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
                enablePrompts++;
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shadowActivity.receiveResult(forResult.intent, Activity.RESULT_OK, null);
            }
        }
        Intent started;
        while ((started = shadowActivity.getNextStartedActivity()) != null) {
            String action = started.getAction();
            if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action) && !BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action))
                startedActivities.add(started);
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) runService(service);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering() && !discoveryReported && devicesInRange) {
            discoveryReported = true;
            found(chip.device());
            for (String other : chip.others.split(",")) {
                String[] nameAndType = other.trim().split("/");
                BluetoothDevice device = adapter.getRemoteDevice(String.format("00:AA:BB:CC:DD:%02X", Math.abs(other.hashCode()) % 256));
                shadowOf(device).setName(nameAndType[0]);
                shadowOf(device).setType(nameAndType.length > 1 && nameAndType[1].equals("le")
                        ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
                found(device);
            }
        } else if (!adapter.isDiscovering()) {
            discoveryReported = false;
        }
        ShadowLooper.idleMainLooper();
    }

    private void found(BluetoothDevice device) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildIntentService(type, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window on top: a showing dialog, else the activity. */
    public View top() {
        Dialog dialog = dialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        return activity().findViewById(android.R.id.content);
    }

    /** The dialog shown last that still shows, if any. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private int id(String name) {
        android.content.res.Resources res = activity().getResources();
        int id = res.getIdentifier(name, "id", activity().getPackageName());
        if (id == 0) id = res.getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** The Nth shown view with that id name, on the top window or the action bar. */
    public View view(String name, int n) {
        List<View> found = new ArrayList<>();
        collect(top(), id(name), found);
        if (found.isEmpty()) collect(activity().getWindow().getDecorView(), id(name), found);
        if (found.size() <= n) throw new IllegalArgumentException("no shown view " + name + (n > 0 ? " " + n : ""));
        return found.get(n);
    }

    /** Shown and on the screen (a pager's neighbouring pages are not). */
    private static boolean visible(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static void collect(View v, int id, List<View> found) {
        if (!visible(v)) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    /** Clicks the view; on a list or pager, N is the row or page. */
    public void tap(String name, int n) {
        View v = view(name, 0);
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            View row = list.getChildAt(n - list.getFirstVisiblePosition());
            View clickable = row == null ? null : clickableIn(row);
            if (clickable != null) clickable.performClick();
            else list.performItemClick(row, n, list.getItemIdAtPosition(n));
        } else if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(n);
        } else {
            view(name, n).performClick();
        }
        settle();
    }

    private static View clickableIn(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickableIn(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    public void type(String name, String text) {
        ((EditText) view(name, 0)).setText(text);
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else activity().onBackPressed();
        settle();
    }

    /** A finger swipe across a pager: "left" shows the next page. */
    public void swipe(String name, boolean left) {
        View v = view(name, 0);
        float from = v.getWidth() * (left ? 0.9f : 0.1f), to = v.getWidth() * (left ? 0.1f : 0.9f);
        touch(v, from, v.getHeight() / 2f, to, v.getHeight() / 2f);
    }

    /** Touch down, move, and lift at that fraction of the view's height. */
    public void drag(String name, float fraction) {
        View v = view(name, 0);
        touch(v, v.getWidth() / 2f, v.getHeight() * 0.5f, v.getWidth() / 2f, v.getHeight() * fraction);
    }

    private void touch(View v, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    /** About a second of drawn frames after a user action, so that scroll animations end. */
    private void settle() {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            frame();
            pump();
        }
    }

    /** A drawn frame: the screen draws its windows, which runs scroll and view animations. */
    private void frame() {
        if (controller == null) return;
        draw(activity().getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null) draw(dialog.getWindow().getDecorView());
    }

    private static void draw(View window) {
        if (window.getWidth() > 0 && window.getHeight() > 0)
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Scrolls a scroll view by that many pixels, then lifts the finger. */
    public void scroll(String name, int pixels) {
        ScrollView v = (ScrollView) view(name, 0);
        v.scrollBy(0, pixels);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
    }

    /** The visible texts of the top window and of the action bar, one a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        View bar = activity().getActionBar() != null && activity().getActionBar().isShowing() ? activity().getActionBar().getCustomView() : null;
        if (bar != null) texts(bar, "[bar] ", out);
        texts(top(), "", out);
        return out.toString();
    }

    private void texts(View v, String prefix, StringBuilder out) {
        if (!visible(v)) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            String state = v instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) v).isChecked() ? " [x]" : "";
            out.append(prefix).append(name).append(((TextView) v).getText()).append(state).append('\n');
        } else if (v instanceof android.widget.RadioButton && v.getId() > 0) {
            out.append(prefix).append(v.getResources().getResourceEntryName(v.getId()))
                    .append(((android.widget.RadioButton) v).isChecked() ? " [x]" : " [ ]").append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), prefix, out);
    }

    /** A PNG of the screen: the activity's window, with a showing dialog drawn over it. */
    public void shot(String file) throws IOException {
        View decor = activity().getWindow().getDecorView();
        decor.invalidate();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        View top = top();
        if (top != activity().findViewById(android.R.id.content)) {
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
