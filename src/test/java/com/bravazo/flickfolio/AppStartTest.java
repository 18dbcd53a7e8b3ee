/*
 * Checks what the application's start leaves in place, since Robolectric runs it before the test.
 * The start must set the sideload flag and produce a well-formed crash-report support code. It
 * must also read a remote-config default and enqueue exactly one unique background job named
 * "sync".
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (Application.onCreate, run by the host before each test) under the Firebase entries
 * of the manifest and res/values/firebase.xml: Crashlytics, remote config and the background sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theStartTagsCrashReportsReadsRemoteConfigAndSchedulesTheSync() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Set only after the Crashlytics keys before it went through (CrashlyticUtils.start swallows failures).
        assertTrue(SharedConstants.SIDELOAD);
        // The support code must be an F, then four capital letters or digits, then a G; the
        // failure message shows the code actually made.
        assertTrue(CrashlyticUtils.supportCode(app), CrashlyticUtils.supportCode(app).matches("F[A-Z0-9]{4}G"));
        // A default of res/xml/remote_config_defaults.xml (an unknown key reads false).
        assertTrue(Constants.allowFlickrLogins());
        // get() blocks on WorkManager's future until the job list is known.
        List<WorkInfo> sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get();
        assertEquals(1, sync.size());
        assertEquals(WorkInfo.State.ENQUEUED, sync.get(0).getState());
    }
}
