/*
 * Shows the settings_vlc preference screen under a visible warning banner, and ties the enabled
 * state of each file-type entry to the stored "allowVLC" value through evaluateEnabled. That
 * method runs at creation and again on each allowVLC click. When the remote flag
 * vlc_modern_formats is false, the MKV, MP4 and MOV entries are removed unless already switched
 * on. The installVLC entry opens a store listing, with the URI scheme chosen by the AMAZON_STORE
 * and AMAZON_DEVICE flags.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;

public class SettingsVLCActivity extends AppCompatPreferenceActivity {

    public SettingsVLCActivity() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(com.bravazo.sharedlibrary.R.string.settings_vlc);
        Toolbar actionbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        enableBackButton();
        addPreferencesFromResource(R.layout.settings_vlc);
        // evaluateEnabled runs before any of the MKV, MP4 or MOV entries are removed. Its null
        // checks for those three keys let it also run when they are absent.
        evaluateEnabled();

        // The banner is made visible here. Each removal below hides only its text view,
        // warning_layout_text, not the whole warning_layout.
        findViewById(R.id.warning_layout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.warning_layout_text)).setText(com.bravazo.sharedlibrary.R.string.vlc_warning);
        ((TextView)findViewById(R.id.warning_layout_text)).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        // sometimes we might hide VLC modern formats if they aren't enabled
        if (!RemoteConfig.bool("vlc_modern_formats")) {
            // modern formats are hidden ... in case any of them are enabled, we should show them
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Each of the three entries is removed only when its stored value is false (the
            // default), so a format already switched on stays visible and can be turned off. For
            // example, with vlcMKV true and vlcMP4 and vlcMOV false, MP4 and MOV are removed, MKV
            // stays, and the warning text is hidden because at least one entry was removed.
            if (!settings.getBoolean("vlcMKV", false)) {
                Preference prefMKV = findPreference("vlcMKV");
                if (prefMKV != null) {
                    PreferenceCategory category = (PreferenceCategory)findPreference("typesCategory");
                    category.removePreference(prefMKV);
                    ((TextView) findViewById(R.id.warning_layout_text)).setVisibility(View.GONE);
                }
            }
            if (!settings.getBoolean("vlcMP4", false)) {
                Preference prefMP4 = findPreference("vlcMP4");
                if (prefMP4 != null) {
                    PreferenceCategory category = (PreferenceCategory)findPreference("typesCategory");
                    category.removePreference(prefMP4);
                    ((TextView) findViewById(R.id.warning_layout_text)).setVisibility(View.GONE);
                }
            }
            if (!settings.getBoolean("vlcMOV", false)) {
                Preference prefMOV = findPreference("vlcMOV");
                if (prefMOV != null) {
                    PreferenceCategory category = (PreferenceCategory)findPreference("typesCategory");
                    category.removePreference(prefMOV);
                    ((TextView) findViewById(R.id.warning_layout_text)).setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Reads allowVLC, which defaults to false, and applies it as the enabled state of every type
     * entry. Keys without a null check are assumed to exist in the inflated screen.
     */
    private void evaluateEnabled() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean enabled = settings.getBoolean("allowVLC", false);
        getPreferenceScreen().getPreferenceManager().findPreference("vlcAVI").setEnabled(enabled);
        getPreferenceScreen().getPreferenceManager().findPreference("vlcFLV").setEnabled(enabled);
        getPreferenceScreen().getPreferenceManager().findPreference("vlcM4V").setEnabled(enabled);

        Preference prefMKV = getPreferenceScreen().getPreferenceManager().findPreference("vlcMKV");
        if (prefMKV != null)
            prefMKV.setEnabled(enabled);

        Preference prefMP4 = getPreferenceScreen().getPreferenceManager().findPreference("vlcMP4");
        if (prefMP4 != null)
            prefMP4.setEnabled(enabled);

        getPreferenceScreen().getPreferenceManager().findPreference("vlcMPG").setEnabled(enabled);
        getPreferenceScreen().getPreferenceManager().findPreference("vlcMPEG").setEnabled(enabled);

        Preference prefMOV = getPreferenceScreen().getPreferenceManager().findPreference("vlcMOV");
        if (prefMOV != null)
            prefMOV.setEnabled(enabled);


        getPreferenceScreen().getPreferenceManager().findPreference("vlcMPG").setEnabled(enabled);
        getPreferenceScreen().getPreferenceManager().findPreference("vlcMPEG").setEnabled(enabled);
        getPreferenceScreen().getPreferenceManager().findPreference("vlcMTS").setEnabled(enabled);
        getPreferenceScreen().getPreferenceManager().findPreference("vlcWEBM").setEnabled(enabled);
        // vlcWMV gets a fixed summary and is disabled whatever the value of allowVLC.
        Preference d = getPreferenceScreen().getPreferenceManager().findPreference("vlcWMV");
        d.setSummary(com.bravazo.sharedlibrary.R.string.setting_wmv_summary);
        d.setEnabled(false);
        getPreferenceScreen().getPreferenceManager().findPreference("vlc3GP").setEnabled(enabled);

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The default is the market URI. Either store flag swaps it for the other store's scheme.
        // FLAG_ACTIVITY_NEW_TASK starts the store in its own task. Any failure is only logged, and
        // the click still reaches the superclass.
        if (preference.getKey().equals("installVLC")) {
            try {
                String url = "market://details?id=org.videolan.vlc";
                if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE) {
                    url = "amzn://apps/android?p=org.videolan.vlc";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
        } else {
            // On this click evaluateEnabled re-reads the stored allowVLC value and updates every
            // type entry to match.
            if (preference.getKey().equals("allowVLC")) {
                evaluateEnabled();
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onDestroy() {
        SelectAlbumActivity.checkLogging(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The last-active time is stamped only when "lock" is on, with both LockManager and its
        // app lock null-checked.
        if (settings.getBoolean("lock", false)) {
            LockManager lockManager = LockManager.getInstance();
            if (lockManager != null) {
                if (lockManager.getAppLock() != null)
                    lockManager.getAppLock().setLastActiveMillis();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View v = findViewById(R.id.mainLayout);
        if (v != null) {
            int p = SDKHelper.scaleToDPI(this, 4);
            int c = settings.getInt("calibrate", 0);
            int extra = 0;
            if (SDKHelper.isTV(this)) {
                extra = SDKHelper.scaleToDPI(this, 8);
            }
            // All sides get the calibrate offset on top of the scaled base, and only the top adds
            // the scaled 8 on TV. For example, calibrate 0 off TV gives a top of 0 and the scaled
            // 4 on the other sides.
            v.setPadding(p+c, extra+c, p+c, p+c);
        }
        super.onResume();
    }

}
