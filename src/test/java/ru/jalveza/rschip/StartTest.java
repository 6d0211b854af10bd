package ru.jalveza.rschip;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.fragments.BluetoothSearchFragment;
import ru.jalveza.rschip.fragments.TutorialFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void firstRunShowsTutorialThenSearch() {
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TutorialFragment);
        activity.finish();

        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("TUTORIAL_ENDED", true).commit();
        activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BluetoothSearchFragment);
    }
}
