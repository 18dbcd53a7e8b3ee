/*
 * Inflates the browser login, TV login and accounts layouts under the app's own AppTheme and
 * checks each looked-up id against the widget class its screen expects. A view whose id or type
 * changes fails here instead of throwing a ClassCastException when the screen opens.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The login, TV login and accounts screens find their views with the types they cast to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginLayoutsTest {

    @Test
    public void loginAndAccountsLayoutsHoldTheViewsTheScreensUse() {
        Context app = RuntimeEnvironment.getApplication();
        // AppTheme is found by name so that theme attributes referenced from these layouts resolve
        // during inflation.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app,
                app.getResources().getIdentifier("AppTheme", "style", app.getPackageName())));
        View login = inflater.inflate(R.layout.altlogin, null);
        assertTrue(login.findViewById(R.id.message) instanceof TextView);
        assertTrue(login.findViewById(R.id.retry) instanceof Button);

        // The TV layout reuses the id message, so each layout is inflated separately and each
        // lookup searches only within its own root.
        View tv = inflater.inflate(R.layout.tvlogin, null);
        assertTrue(tv.findViewById(R.id.code_label) instanceof TextView);
        assertTrue(tv.findViewById(R.id.code) instanceof TextView);
        assertTrue(tv.findViewById(R.id.message) instanceof TextView);
        assertTrue(tv.findViewById(R.id.qrlayout) instanceof LinearLayout);
        // hidden until displayDeviceCode shows the code
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.layout).getVisibility());

        View accounts = inflater.inflate(R.layout.accounts, null);
        assertTrue(accounts.findViewById(R.id.list) instanceof ListView);
        assertTrue(accounts.findViewById(R.id.add) instanceof Button);
    }
}
