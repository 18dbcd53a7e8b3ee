/*
 * Checks the manifest's boot receiver and when it starts the launcher. The app must request
 * RECEIVE_BOOT_COMPLETED, and exactly one of its receivers must take ACTION_BOOT_COMPLETED. The
 * boot broadcast is then sent twice. With only the older "startOnBoot" switch on, nothing may
 * start. With "startOnBootNew" on, SelectAlbumActivity must start in a new task.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start on boot: the boot broadcast to the manifest's receiver starts the launcher only with this SDK's switch on. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {
    @Test
    public void bootStartsTheLauncherOnlyWithTheSwitchOfThisSdkOn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        assertTrue(Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
        // setPackage limits the query to this app's own receivers.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertEquals(1, receivers.size());
        // An explicit intent sends the broadcast straight to the one receiver found.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClassName(app, receivers.get(0).activityInfo.name);

        // On SDK 35 the switch shown is "startOnBootNew": the one of older versions starts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startOnBoot", true).putBoolean("startOnBootNew", false).apply();
        app.sendBroadcast(boot);
        // Idling the main looper runs the receiver's onReceive before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startOnBootNew", true).apply();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectAlbumActivity.class.getName(), started.getComponent().getClassName());
        // A receiver has no task of its own, so the activity it starts needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
