/*
 * Presses the D-pad on the TV overscan screen, then checks what OK stores, the result code it
 * returns and that the screen closes.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.bravazo.sharedlibrary.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** TV overscan: the keys move the frame, never past the screen's edge, and OK keeps the inset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalibrateActivityTest {

    @Test
    public void keysMoveTheFrameWithinTheEdgeAndOkKeepsTheInset() {
        CalibrateActivity activity = Robolectric.buildActivity(CalibrateActivity.class).setup().get();
        // One key press moves the frame by 2 dp, converted here to pixels for the current density.
        int step = SystemUtils.scaleToDPI(activity, 2);
        // One press down, three up and one left; the surplus presses toward an edge must not move
        // the frame past it.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        activity.findViewById(com.bravazo.sharedlibrary.R.id.calibrate_ok).performClick();

        // The inset is stored in pixels under "calibrate"; the -1 default makes a missing value
        // fail.
        assertEquals(2 * step, SystemUtils.preferences(activity).getInt("calibrate", -1));
        assertEquals(CalibrateActivity.CALIBRATE_RESULT, Shadows.shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
