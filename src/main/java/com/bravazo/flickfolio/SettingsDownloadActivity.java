/*
 * Shows the download and auto-upload settings screen, enabling, disabling or removing its entries
 * from stored preferences and the device, and reacting when the user taps them. onCreate inflates
 * the preference XML, sets each dependent entry's enabled state from the stored "synchronize" and
 * "autoupload" flags, then strips entries that do not apply. onPreferenceTreeClick handles taps by
 * key: some open other activities and return at once, while the rest fall through to reschedule
 * SyncWorker on API 24 and above. Turning auto upload on goes from a dialog to onAutoUpload's
 * permission check, through onRequestPermissionsResult, to onAutoUploadPermission; the
 * download-location tap follows the same pattern through onDownloadLocation. State lives in the
 * default SharedPreferences plus the Account passed in the launching intent.
 */
package com.bravazo.flickfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;

public class SettingsDownloadActivity extends AppCompatPreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Account read from the launching intent's "account" extra and forwarded to the
     * upload-location and download-location screens; it stays null if the extra is absent.
     */
    private Account m_account = null;



    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onStop()
    {

        super.onStop();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setTitle(R.string.settings_downloads);
        View layout = findViewById(R.id.mainLayout);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The stored "calibrate" value is used directly as padding on every side, and is 0 when
        // never set.
        int padding = preferences.getInt("calibrate", 0);


        int	tvPadding = SDKHelper.isTV(this)?SDKHelper.scaleToDPI(this, 8):0;
        // Example: with calibrate 10 on a non-TV device, padding is 10 on all four sides; on a TV
        // the top is 10 plus whatever scaleToDPI returns for 8. onResume recomputes this padding
        // anyway, adding scaleToDPI(4) to the sides and bottom.
        layout.setPadding(padding, padding+tvPadding, padding, padding);

        Toolbar bar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(bar);
        enableBackButton();


        m_account = (Account) getIntent().getSerializableExtra("account");

        // load settings
        addPreferencesFromResource(R.layout.settings_download);

        // These enable calls must run before the removals below, because in the non-default-user
        // branch the upload entries are taken out of their category, after which findPreference no
        // longer returns them. Sync entries follow "synchronize" (default true) and upload entries
        // follow "autoupload" (default false).
        getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency").setEnabled(preferences.getBoolean("synchronize", true));
        getPreferenceScreen().getPreferenceManager().findPreference("synchronizeVideos").setEnabled(preferences.getBoolean("synchronize", true));
        getPreferenceScreen().getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(preferences.getBoolean("synchronize", true));
        getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(preferences.getBoolean("autoupload", false));
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadvideos").setEnabled(preferences.getBoolean("autoupload", false));
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadprivacy").setEnabled(preferences.getBoolean("autoupload", false));
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(preferences.getBoolean("autoupload", false));
        Preference instantuploadWIFI = this.findPreference("instantuploadWIFI");
        // The Wi-Fi-only entry needs both auto upload and instant upload on; while "autoupload" is
        // false it stays disabled whatever "autouploadInstantly" holds.
        if (!preferences.getBoolean("autoupload", false)) {
            instantuploadWIFI.setEnabled(false);
        }
        else {
            instantuploadWIFI.setEnabled(preferences.getBoolean("autouploadInstantly", false));
        }

        // Default users keep the real "autoupload" switch and lose the "fakeAutoUpload" entry;
        // every other user loses the real switch and each entry that depends on it, leaving
        // "fakeAutoUpload" in their place.
        if (SDKHelper.isDefaultUser(this)) {
            Preference uploadCategory = this.findPreference("uploadCategory");
            Preference autouploadPreference = this.findPreference("fakeAutoUpload");
            PreferenceCategory fieldCategory = (PreferenceCategory)uploadCategory;
            fieldCategory.removePreference(autouploadPreference);
        }
        else {
            Preference uploadCategory = this.findPreference("uploadCategory");
            Preference autouploadPreference = this.findPreference("autoupload");
            PreferenceCategory fieldCategory = (PreferenceCategory)uploadCategory;
            fieldCategory.removePreference(autouploadPreference);
            fieldCategory.removePreference(this.findPreference("uploadLocation"));
            fieldCategory.removePreference(this.findPreference("autouploadInstantly"));
            fieldCategory.removePreference(this.findPreference("autouploadvideos"));
            fieldCategory.removePreference(this.findPreference("autouploadprivacy"));
            fieldCategory.removePreference(this.findPreference("instantuploadWIFI"));
        }

        // The resize entry stays only when "resizeUpload", stored as a string, parses to a nonzero
        // number; with the default "0" it is removed.
        if (Integer.valueOf(preferences.getString("resizeUpload", "0")) == 0) {
            Preference uploadCategory = this.findPreference("uploadCategory");
            Preference resizePreference = this.findPreference("resizeUpload");
            PreferenceCategory fieldCategory = (PreferenceCategory)uploadCategory;
            fieldCategory.removePreference(resizePreference);
        }

        // The download-frequency entry is removed on every launch, so later lookups of
        // "downloadFrequency" on this screen can return null.
        Preference downloadCategory = this.findPreference("downloadCategory");
        Preference frequencyPreference = getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency");
        PreferenceCategory fieldCategory = (PreferenceCategory)downloadCategory;
        fieldCategory.removePreference(frequencyPreference);

        // When the device manufacturer string matches one of these four names, ignoring case, the
        // download-location entry is also removed from the download category.
        if ("google".equalsIgnoreCase(Build.MANUFACTURER) || 	"oneplus".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.MANUFACTURER)|| "oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
            Preference frequencyLocation = getPreferenceScreen().getPreferenceManager().findPreference("syncLocation");
            fieldCategory.removePreference(frequencyLocation);
        }
    }

    /**
     * Dispatches on the tapped preference's key. By the time this runs a switch has already stored
     * its new value, so the reads below see the state just chosen. Keys that return true consume
     * the tap and skip the SyncWorker rescheduling at the end; "synchronize", "autouploadvideos",
     * "autouploadInstantly", "autoupload" and any unlisted key fall through to it and to the
     * superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         final Preference pref) {
        if (pref.getKey().equals("synchronize")) {
            Analytics.logEvent("action_offline");
            Analytics.logTrialAction(this, "offline");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Read after the toggle, so true means sync was just turned on.
            boolean checked = preferences.getBoolean("synchronize", true);
            Preference pref2 = preferenceScreen.getPreferenceManager().findPreference("downloadFrequency");
            // This null check is needed because onCreate removed "downloadFrequency" from its
            // category.
            if (pref2 != null) {
                pref2.setEnabled(checked);
            }
            preferenceScreen.getPreferenceManager().findPreference("synchronizeVideos").setEnabled(checked);
            preferenceScreen.getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(checked);
            // Turning sync off tells SyncService to stop through the "forceoff" extra; any
            // Throwable from starting the service is caught and dropped so the tap still
            // completes.
            if (!checked) {
                try {
                    Intent syncIntent = new Intent();
                    syncIntent.setClass(this, SyncService.class);
                    syncIntent.putExtra("forceoff", true);
                    startService(syncIntent);
                }
                catch (Throwable t) {

                }
            }
        }
        else if (pref.getKey().equals("syncStats")) {
            // Opens the sync statistics screen; the "forceSync" key opens the same screen with
            // "startSync" set to true.
            Intent intent = new Intent();
            intent.setClass(this, SyncStatsActivity.class);
            startActivity(intent);
            return true;
        }
        else if (pref.getKey().equals("forceSync")) {
            Intent intent = new Intent();
            intent.setClass(this, SyncStatsActivity.class);
            intent.putExtra("startSync", true);
            startActivity(intent);
            return true;
        }
        else if (pref.getKey().equals("extraLargePhotos")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The warning appears only when the option was just switched on; switching it off
            // shows nothing, and returning true skips the SyncWorker reschedule.
            boolean largePhotos = preferences.getBoolean("extraLargePhotos", false);
            if (largePhotos) {
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title("Warning")
                        .content("If your images do not redownload after enabling, you will need to refresh the set or do a force download to ensure the extra large image URLs are loaded.")
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            }
            return true;
        }
        else if (pref.getKey().equals("uploadLocation")) {
            // Opens the upload-location picker with the same Account this screen received.
            Intent intent = new Intent();
            intent.setClass(this, UploadLocationActivity.class);
            intent.putExtra("account", this.m_account);
            startActivity(intent);
            return true;
        }
        else if (pref.getKey().equals("autouploadvideos")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The video warning appears only when video upload was just enabled; the tap still
            // falls through to the reschedule below.
            boolean autouploadvideos = preferences.getBoolean("autouploadvideos", false);
            if (autouploadvideos) {
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(R.string.setting_autouploadvideo)
                        .content(R.string.videowarning)
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            }
        }
        else if (pref.getKey().equals("autouploadInstantly")) {
            // Any change to instant upload starts SyncService; a failure to start it is ignored.
            try {
                Intent syncIntent = new Intent();
                syncIntent.setClass(this, SyncService.class);
                startService(syncIntent);
            }
            catch (Throwable t) {

            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The Wi-Fi-only entry is enabled exactly when instant upload is now on.
            Preference instantuploadWIFI = preferenceScreen.getPreferenceManager().findPreference("instantuploadWIFI");
            instantuploadWIFI.setEnabled(preferences.getBoolean("autouploadInstantly", false));
        }
        else if (pref.getKey().equals("autoupload")) {
            Analytics.logEvent("action_autoupload");
            Analytics.logTrialAction(this, "autoupload");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // True here means the switch was just turned on, and the dialog asks which photos to
            // include before any permission is requested.
            boolean checked = preferences.getBoolean("autoupload", false);
            if (checked) {
                final SharedPreferences prefs = preferences;
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(R.string.areyousure)
                        .content(R.string.autouploadquestion)
                        .positiveText(R.string.onlynewphotos)
                        .positiveFocus(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                Bravazo.log("Turned auto upload on, setting last upload time to: " + System.currentTimeMillis());
                                // The positive button stores the current time in milliseconds as
                                // "autouploadtime", then both buttons continue through
                                // onAutoUpload for the permission check.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("autouploadtime", System.currentTimeMillis());
                                SDKHelper.commit(editor);
                                onAutoUpload();
                            }
                        })
                        .negativeText(R.string.allphotos)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                Bravazo.log("Turned auto upload on, setting last upload time to: 0");
                                SharedPreferences.Editor editor = prefs.edit();
                                // The negative button stores 0 instead of the current time.
                                editor.putLong("autouploadtime", 0);
                                SDKHelper.commit(editor);
                                onAutoUpload();
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without choosing unchecks the switch, which
                            // also persists false to "autoupload".
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                ((SwitchPreference) pref).setChecked(false);
                            }
                        })
                        .build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            }
            else {
                // Turning auto upload off disables its dependent entries and stops SyncService
                // through the "forceoff" extra, with start failures ignored.
                preferenceScreen.getPreferenceManager().findPreference("uploadLocation").setEnabled(false);
                preferenceScreen.getPreferenceManager().findPreference("autouploadvideos").setEnabled(false);
                preferenceScreen.getPreferenceManager().findPreference("autouploadprivacy").setEnabled(false);
                preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly").setEnabled(false);
                try {
                    Intent syncIntent = new Intent();
                    syncIntent.setClass(this, SyncService.class);
                    syncIntent.putExtra("forceoff", true);
                    startService(syncIntent);
                }
                catch (Throwable t) {

                }
            }
        }
        else if (pref.getKey().equals("downloadFrequency")) {
            displayDownloadFrequency();
            return true;
        }
        else if (pref.getKey().equals("syncLocation")) {
            onDownloadLocation();
            return true;
        }
        // Reached by every tap that did not return above; on API 24 and higher SyncWorker is
        // cancelled and scheduled again so it runs with the changed settings.
        if (Build.VERSION.SDK_INT >= 24) {
            SyncWorker.cancel(this);
            SyncWorker.schedule(this);
        }
        return super.onPreferenceTreeClick(preferenceScreen, pref);
    }
    /**
     * Shows an eight-item single-choice list and stores the chosen index as the int
     * "downloadFrequency", preselecting index 1 when nothing is stored. Indexes 0 to 3 are the
     * "Connect Power" options and 4 to 7 the "Always Powered" ones, and only the latter schedule
     * SyncService at once. Example: picking "Always Powered (every 2 days)" stores 5, and 5 >= 4
     * calls SyncService.schedule. Reordering the array changes what stored values mean.
     */
    public void displayDownloadFrequency() {
        final CharSequence[] items = {
                "Connect Power (daily)",
                "Connect Power (every 2 days)",
                "Connect Power (every 3 days)",
                "Connect Power (every week)",
                "Always Powered (daily)",
                "Always Powered (every 2 days)",
                "Always Powered (every 3 days)",
                "Always Powered (every week)",
        };
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int choice = preferences.getInt("downloadFrequency", 1);
        final SharedPreferences prefs = preferences;

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.whenstartautodownload)
                .items(items)
                .itemsCallbackSingleChoice(choice, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("downloadFrequency", which);
                        SDKHelper.commit(edit);
                        if (which >= 4) {
                            SyncService.schedule(SettingsDownloadActivity.this);
                        }
                        return true;
                    }
                })
                .build();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
        dialog.show();
    }

    /**
     * Below API 33 the download-location screen needs WRITE_EXTERNAL_STORAGE; without it a request
     * goes out under code 3 and onRequestPermissionsResult carries on from there. On API 33 and
     * higher no permission is checked.
     */
    public void onDownloadLocation() {
        if (Build.VERSION.SDK_INT < 33) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                return;
            }
        }
        this.onDownloadLocationPermission();
    }
    /**
     * Opens the download-location screen for a result under request code 87, passing the same
     * Account.
     */
    public void onDownloadLocationPermission() {
        Intent intent = new Intent();
        intent.setClass(this, DownloadLocationActivity.class);
        intent.putExtra("account", this.m_account);
        startActivityForResult(intent, 87);
    }
    /**
     * Chooses the permission set by API level, always under request code 2. On API 33 and higher
     * the request is made only when neither READ_EXTERNAL_STORAGE nor READ_MEDIA_IMAGES is granted
     * and asks for images, video and media location; API 29 to 32 asks for storage read plus media
     * location; older versions ask for storage read alone. When access is already held it goes
     * straight to onAutoUploadPermission.
     */
    public void onAutoUpload() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.ACCESS_MEDIA_LOCATION}, 2);
                return;
            }
        }
        else if (Build.VERSION.SDK_INT >= 29) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_MEDIA_LOCATION}, 2);
                return;
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                return;
            }
        }

        this.onAutoUploadPermission();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: // Auto Upload
                // Only the first result is checked, which is READ_MEDIA_IMAGES on API 33 and
                // higher and READ_EXTERNAL_STORAGE below, following the array order in
                // onAutoUpload. A denial, or an empty result when the request is interrupted,
                // turns the auto-upload switch back off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.onAutoUploadPermission();
                } else {
                    SwitchPreference autoupload = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("autoupload");
                    autoupload.setChecked(false);
                }
                return;
            case 3: // Download Location
                // A denied download-location request just returns and leaves the screen unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.onDownloadLocationPermission();
                }
                return;
        }
    }
    /**
     * Runs once read access is available: enables the upload entries, sets the Wi-Fi-only entry
     * from "autouploadInstantly", calls UploadLocationActivity.calculateDefault, starts
     * SyncService and opens the upload-location screen.
     */
    public void onAutoUploadPermission() {
        getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(true);
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadvideos").setEnabled(true);
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadprivacy").setEnabled(true);
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Preference instantuploadWIFI = this.findPreference("instantuploadWIFI");
        instantuploadWIFI.setEnabled(preferences.getBoolean("autouploadInstantly", false));

        UploadLocationActivity.calculateDefault(this);
        try {
            Intent syncIntent = new Intent();
            syncIntent.setClass(this, SyncService.class);
            startService(syncIntent);
        }
        catch (Throwable t) {

        }

        Intent intent = new Intent();
        intent.setClass(this, UploadLocationActivity.class);
        intent.putExtra("account", this.m_account);
        startActivity(intent);
        // Rescheduling is repeated here because this path starts from a dialog button or
        // permission callback, not from the end of onPreferenceTreeClick.
        if (Build.VERSION.SDK_INT >= 24) {
            SyncWorker.cancel(this);
            SyncWorker.schedule(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's back arrow arrives as android.R.id.home and just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // When the "lock" preference is on, stamps the app lock's last-active time before pausing;
        // the lock manager or its app lock may be absent, hence the null checks.
        if (preferences.getBoolean("lock", false))  {
            LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
            if (lockManager != null && lockManager.getAppLock() != null) {
                lockManager.getAppLock().setLastActiveMillis();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View layout = findViewById(R.id.mainLayout);
        // Padding is recomputed on every resume so a changed "calibrate" value applies on return.
        // Example: with calibrate 10 and scaleToDPI(4) returning S, left, right and bottom become
        // S + 10 and top becomes 10, plus scaleToDPI(8) on a TV.
        if (layout != null)
            layout.setPadding(SDKHelper.scaleToDPI(this, 4) +  preferences.getInt("calibrate", 0), preferences.getInt("calibrate", 0) + (SDKHelper.isTV(this)?SDKHelper.scaleToDPI(this, 8):0), SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0), SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0));

        super.onResume();
    }
}
