package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.github.omadahealth.lollipin.lib.managers.AppLock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app lock (lollipin): once set, the app's next start asks for the PIN on its first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final int[] KEYS = {
            com.bravazo.sharedlibrary.R.id.pin_code_button_0, com.bravazo.sharedlibrary.R.id.pin_code_button_1,
            com.bravazo.sharedlibrary.R.id.pin_code_button_2, com.bravazo.sharedlibrary.R.id.pin_code_button_3,
            com.bravazo.sharedlibrary.R.id.pin_code_button_4, com.bravazo.sharedlibrary.R.id.pin_code_button_5,
            com.bravazo.sharedlibrary.R.id.pin_code_button_6, com.bravazo.sharedlibrary.R.id.pin_code_button_7,
            com.bravazo.sharedlibrary.R.id.pin_code_button_8, com.bravazo.sharedlibrary.R.id.pin_code_button_9 };

    /** A finger's tap on each key; a PIN is taken when the last key's ripple ends. */
    static void type(Activity lock, String pin) {
        for (char digit : pin.toCharArray()) {
            View key = lock.findViewById(KEYS[digit - '0']);
            long t = SystemClock.uptimeMillis();
            key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, key.getWidth() / 2f, key.getHeight() / 2f, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, key.getWidth() / 2f, key.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void theLockAsksForThePinAcceptsItAndRefusesAWrongOne() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Setting the lock: the lock screen takes the new PIN twice.
        Application.enableLock(app);
        SnapAppLockActivity set = Robolectric.buildActivity(SnapAppLockActivity.class,
                new Intent(app, SnapAppLockActivity.class).putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK)).setup().get();
        type(set, "2580");
        type(set, "2580");
        assertTrue(set.isFinishing());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lock", true).commit();

        // The app's next start, then its first screen.
        app.onCreate();
        Activity screen = Robolectric.buildActivity(DownloadLocationActivity.class).setup().get();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(SnapAppLockActivity.class.getName(), asked.getComponent().getClassName());
        SnapAppLockActivity lock = Robolectric.buildActivity(SnapAppLockActivity.class, asked).setup().get();
        type(lock, "1111");
        assertFalse(lock.isFinishing());
        type(lock, "2580");
        assertTrue(lock.isFinishing());
    }
}
