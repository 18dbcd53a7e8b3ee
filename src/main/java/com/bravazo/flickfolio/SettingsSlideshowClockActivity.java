/*
 * Shows the clock settings for slideshows and keeps the date option usable only while the clock is
 * on. It reads "slideshowClock" (default true) from the default SharedPreferences both when the
 * screen is built and on every preference tap. Tapping the display row opens the display settings,
 * and the toolbar's slideshow action starts a test multi-source slideshow in the gallery. Pause
 * and resume handle the PIN lock timestamp and screen padding the same way the main slideshow
 * settings screen does.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;

public class SettingsSlideshowClockActivity extends AppCompatPreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setTitle(R.string.clock);

        View mainLayout = findViewById(R.id.mainLayout);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int padding = pref.getInt("calibrate", 0);
        int padding2 = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
        // Calibration pads every side and a TV adds its scaled offset to the top only. onResume
        // replaces this with padding that also includes a base margin.
        mainLayout.setPadding(padding, padding + padding2, padding, padding);
        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        enableBackButton();

        addPreferencesFromResource(R.layout.settings_slideshow_clock);
        {
            // Must run after addPreferencesFromResource, since the date row exists only once the
            // XML is inflated.
            boolean clock = pref.getBoolean("slideshowClock", true);
            getPreferenceScreen().getPreferenceManager().findPreference("slideshowDate").setEnabled(clock);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Runs before the key check on every tap. Toggling the clock switch stores its new value
        // first, so the date row is enabled or disabled at once.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean clock = pref.getBoolean("slideshowClock", true);
        getPreferenceScreen().getPreferenceManager().findPreference("slideshowDate").setEnabled(clock);
        if ("slideshowDisplay".equals(preference.getKey())) {
            startActivity(new Intent(this, SettingsSlideshowDisplayActivity.class));
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.slideshow:
                // Always starts a multi-source test slideshow on album id "slideshow", using the
                // current Bravazo account.
                SnapAlbum a = new SnapAlbum();
                a.put("id", "slideshow");
                Intent intent = new Intent();
                intent.setClass(SettingsSlideshowClockActivity.this, GalleryActivity.class);
                intent.putExtra("account", Bravazo.INSTANCE.getAccount());
                intent.putExtra("album", a);
                intent.putExtra("selection", 0);
                intent.putExtra("multiSlideshow", true);
                intent.putExtra("testSlideshow", true);
                intent.putExtra("finish", true);
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Prefixes the slideshow item's title with a space and forces it into the toolbar with its
        // text shown.
        getMenuInflater().inflate(R.menu.slideshowmenu, menu);
        MenuItem item = menu.findItem(R.id.slideshow);
        item.setTitle(" " + item.getTitle());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {

        // Records the app lock's last-active time when the PIN lock is on, before the activity
        // pauses.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        boolean reqPin = prefs.getBoolean("lock", false);
        if (reqPin) {
            LockManager<SnapAppLockActivity> lm = LockManager.getInstance();
            if (lm != null && lm.getAppLock() != null)
                lm.getAppLock().setLastActiveMillis();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Same padding as the main slideshow settings: base margin plus calibration on the sides
        // and bottom, and calibration plus the TV offset on top.
        View mainLayout = findViewById(R.id.mainLayout);
        if (mainLayout != null) {
            int padding = SDKHelper.scaleToDPI(this, 4);
            int padding2 = pref.getInt("calibrate", 0);
            int padding3 = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
            mainLayout.setPadding(padding + padding2, padding2 + padding3, padding + padding2, padding + padding2);
        }
        super.onResume();
    }
}
