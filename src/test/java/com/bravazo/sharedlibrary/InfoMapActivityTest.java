/*
 * Opens InfoMapActivity with a latitude and longitude where Google Play services are unavailable.
 * The activity must not finish and must explain the missing map in its message view.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Without Google Play services the map screen still opens, and says why there is no map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InfoMapActivityTest {

    @Test
    public void withoutPlayServicesTheMapScreenSaysSo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoMapActivity.class);
        intent.putExtra(InfoMapActivity.EXTRA_LATITUDE, 48.8584);
        intent.putExtra(InfoMapActivity.EXTRA_LONGITUDE, 2.2945);
        InfoMapActivity activity = Robolectric.buildActivity(InfoMapActivity.class, intent).setup().get();

        // The screen stays open instead of finishing when no map can be shown.
        assertFalse(activity.isFinishing());
        TextView message = activity.findViewById(R.id.message);
        // Only the part of the message that names Google Play services is checked, not the whole
        // text.
        assertTrue(message.getText().toString().contains("Google Play services"));
    }
}
