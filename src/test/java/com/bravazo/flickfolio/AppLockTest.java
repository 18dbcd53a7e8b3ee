/*
 * Sets the app's PIN lock through the Settings row and its lock screen, then checks whether a
 * fresh start asks for the PIN. type() feeds real touch events into the lock screen's number keys.
 * lockRow() takes the Settings row through the lock screen and hands its result back. nextStart()
 * imitates a new process and returns the lock screen's intent if the launcher started one. The
 * tests share the "lock" preference and the LockManager singleton, so a PIN must be set before
 * nextStart() is called.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app lock (lollipin), switched in Settings: once a PIN is set, the app's next start asks for it on its first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * The array is indexed by digit, so KEYS[d] is the button for d; type() depends on this order.
     */
    private static final int[] KEYS = {
            com.bravazo.sharedlibrary.R.id.pin_code_button_0, com.bravazo.sharedlibrary.R.id.pin_code_button_1,
            com.bravazo.sharedlibrary.R.id.pin_code_button_2, com.bravazo.sharedlibrary.R.id.pin_code_button_3,
            com.bravazo.sharedlibrary.R.id.pin_code_button_4, com.bravazo.sharedlibrary.R.id.pin_code_button_5,
            com.bravazo.sharedlibrary.R.id.pin_code_button_6, com.bravazo.sharedlibrary.R.id.pin_code_button_7,
            com.bravazo.sharedlibrary.R.id.pin_code_button_8, com.bravazo.sharedlibrary.R.id.pin_code_button_9 };

    /** A finger's tap on each key; a PIN is taken when the last key's ripple ends. */
    static void type(Activity lock, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' maps '0'..'9' to 0..9; any other character indexes outside the array.
            View key = lock.findViewById(KEYS[digit - '0']);
            long t = SystemClock.uptimeMillis();
            // A down and an up at the key's centre, 50 ms apart, form a finger tap through the
            // view's own touch handling.
            key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, key.getWidth() / 2f, key.getHeight() / 2f, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, key.getWidth() / 2f, key.getHeight() / 2f, 0));
            // Advancing a full second lets the key's ripple end, which is when the press counts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Settings' PIN lock row tapped: the lock screen it opens, given this PIN twice (null: left without one), and its result handed back. */
    static void lockRow(SettingsActivity settings, String pin) {
        SettingsSubScreensTest.tap(settings, "lock");
        Intent asked = shadowOf(settings).getNextStartedActivity();
        // If the row starts no screen there is nothing to answer, and the method returns.
        if (asked == null)
            return;
        // The lock screen must be asked to enable a PIN, not to check one.
        assertEquals(AppLock.ENABLE_PINLOCK, asked.getIntExtra(AppLock.EXTRA_TYPE, -1));
        SnapAppLockActivity set = Robolectric.buildActivity(SnapAppLockActivity.class, asked).setup().get();
        if (pin != null) {
            // The PIN is typed twice: once to choose it and once to confirm it.
            type(set, pin);
            type(set, pin);
        }
        set.finish();
        // The result code goes back to Settings as the system would deliver it; with no PIN typed,
        // the test expects the switch to stay off.
        shadowOf(settings).receiveResult(asked, shadowOf(set).getResultCode(), null);
    }

    /** The app's next start from the launcher: the screen it asks for first. */
    private static Intent nextStart(Application app) {
        LockManager.getInstance().disableAppLock(); // the process ends: the lock's state in memory goes, the PIN stays stored
        // Running onCreate again is the fresh start, which reads the stored settings anew.
        app.onCreate();
        SelectAlbumActivity home = Home.launch().get();
        // Drains every activity the launcher started and returns the lock screen's intent, or null
        // if none was among them.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; )
            if (SnapAppLockActivity.class.getName().equals(next.getComponent().getClassName()))
                return next;
        return null;
    }

    @Test
    public void theLockSwitchedOnInSettingsAsksForItsPinAtTheNextStart() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Left without a PIN: the lock stays off.
        lockRow(settings, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock", true));
        lockRow(settings, "2580");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock", false));

        SnapAppLockActivity lock = Robolectric.buildActivity(SnapAppLockActivity.class, nextStart(app)).setup().get();
        // A wrong PIN leaves the lock screen open; only the stored one finishes it.
        type(lock, "1111");
        assertFalse(lock.isFinishing());
        type(lock, "2580");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void withTheLockSwitchedOffTheNextStartAsksForNoPin() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        lockRow(settings, "2580");
        // Tapping the row again with no PIN is expected to switch the lock off and leave
        // LockManager with no app lock.
        lockRow(settings, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock", true));
        assertNull(LockManager.getInstance().getAppLock());
        assertNull(nextStart(app));
    }
}
