package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crashlytics' start as the app makes it, under the Firebase entries of the app's manifest and the
 * values of res/values/firebase.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsStartTest {
    @Test
    public void startTagsTheReportsAndKeepsTheSupportCode() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseHost.start(app);
        CrashlyticUtils.start(app, "F");
        // Set only after the Crashlytics keys before it went through (start swallows any failure).
        assertTrue(SharedConstants.SIDELOAD);
        String code = CrashlyticUtils.supportCode(app);
        assertTrue(code, code.matches("F[A-Z0-9]{4}G"));
        CrashlyticUtils.start(app, "F");
        assertEquals(code, CrashlyticUtils.supportCode(app));
    }
}
