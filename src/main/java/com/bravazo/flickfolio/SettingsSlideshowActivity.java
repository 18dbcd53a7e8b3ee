/*
 * Builds the slideshow settings screen and keeps it in line with device type, Android version,
 * overlay permission and purchase state. onCreate inflates the preference XML, then removes or
 * relabels entries, so that, for example, only one of the two boot-start switches survives.
 * onPreferenceTreeClick opens sub-screens, gates the sleep and boot switches, and shows time
 * pickers that write sleep hours and minutes into the default SharedPreferences. recalculateSleep
 * and recalculateAutoStart re-derive enabled states and summaries from those stored values. They
 * run after changes and on resume, so the stored preferences are the state every part reads.
 */
package com.bravazo.flickfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.settings.SlideshowAnimationSettingsActivity;
import com.bravazo.sharedlibrary.settings.SlideshowAnimationSpeedSettingsActivity;
import com.takisoft.datetimepicker.TimePickerDialog;
import com.takisoft.datetimepicker.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsSlideshowActivity extends AppCompatPreferenceActivity {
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
        setTitle(R.string.settings_slideshow);

        View mainLayout = findViewById(R.id.mainLayout);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The "calibrate" offset pads all four sides, and a TV adds 8 scaled units to the top
        // only. With calibrate 10 and a TV offset that scales to 16, the padding is left 10, top
        // 26, right 10, bottom 10. onResume recomputes this with an extra base margin.
        int padding = pref.getInt("calibrate", 0);
        int padding2 = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
        mainLayout.setPadding(padding, padding + padding2, padding, padding);
        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        enableBackButton();

        SharedPreferences.Editor prefSE = pref.edit();
        // On API 29 and later the boot-start flag is forced off when the app cannot draw overlays.
        // This runs before the preferences are inflated, so the switch shows the corrected value,
        // and apply() updates the in-memory preferences at once even though the disk write is
        // deferred.
        if (Build.VERSION.SDK_INT >= 29) {
            boolean canOverlay = Settings.canDrawOverlays(this);
            if (!canOverlay) {
                prefSE.putBoolean("startOnBootNew", false);
                prefSE.apply();
            }
        }
        addPreferencesFromResource(R.layout.settings_slideshow);
        configureSlideshowAnimationPreference();
        configureSlideshowAnimationSpeedPreference();

        // Runs after the two configure calls so the animation and speed rows show their current
        // choices.
        SlideshowAnimationSettingsActivity.refreshPreferenceSummary(this);
        SlideshowAnimationSpeedSettingsActivity.refreshPreferenceSummary(this);

        {
            // Mute-videos is usable only while slideshow videos are on; the same check runs again
            // when the videos switch is tapped.
            boolean video = pref.getBoolean("slideshowVideos", false);
            if (video)
                getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(true);
            else
                getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(false);
        }
        {
            // Exactly one of the manual refresh and auto-refresh rows is kept: with
            // "newAutoUpdate" on, the manual one is removed, otherwise the auto one. The cast
            // assumes "contentCategory" is a PreferenceCategory in the XML.
            if (pref.getBoolean("newAutoUpdate", false)) {
                Preference contentCategory = findPreference("contentCategory");
                Preference slideshowRefresh = findPreference("slideshowRefresh");
                ((PreferenceCategory) contentCategory).removePreference(slideshowRefresh);
                // Without the business purchase, and when the remote flag allows it, the business
                // auto-update note is appended to the auto-refresh summary's existing text.
                if (IAP.isBusiness(this) == false && RemoteConfig.bool("iap_show_business")) {
                    Preference pref2 = findPreference("slideshowAutoRefresh");
                    if (pref2 != null) {
                        pref2.setSummary(pref2.getSummary() + " " + getResources().getString(com.bravazo.sharedlibrary.R.string.business_auto_update));
                    }
                }
            } else {
                Preference contentCategory = findPreference("contentCategory");
                Preference slideshowRefresh = findPreference("slideshowAutoRefresh");
                ((PreferenceCategory) contentCategory).removePreference(slideshowRefresh);
            }
        }
        // Exactly one boot-start row survives. API 29+ on Amazon keeps the older "startOnBoot"
        // with an Amazon-specific summary, API 29+ elsewhere keeps "startOnBootNew", and older
        // versions keep "startOnBoot".
        if (Build.VERSION.SDK_INT >= 29) {
            if (Constants.AMAZON_DEVICE) {
                Preference startCategory = findPreference("startCategory");
                Preference bootSetting = findPreference("startOnBoot");
                bootSetting.setSummary(com.bravazo.sharedlibrary.R.string.auto_start_amazon);
                Preference newBootSetting = findPreference("startOnBootNew");
                ((PreferenceCategory) startCategory).removePreference(newBootSetting);
            } else {
                Preference startCategory = findPreference("startCategory");
                Preference bootSetting = findPreference("startOnBoot");
                ((PreferenceCategory) startCategory).removePreference(bootSetting);
            }
        } else {
            Preference startCategory = findPreference("startCategory");
            Preference newBootSetting = findPreference("startOnBootNew");
            ((PreferenceCategory) startCategory).removePreference(newBootSetting);
        }

        // TV devices lose the tap-to-stop option and get TV wording for the auto-start summary;
        // the null check allows an XML without "slideshowStart".
        if (SDKHelper.isTV(this)) {
            Preference startCategory = findPreference("startCategory");
            Preference tapToStop = findPreference("tapToStop");
            ((PreferenceCategory) startCategory).removePreference(tapToStop);
            Preference slideshowStart = findPreference("slideshowStart");
            if (slideshowStart != null) {
                slideshowStart.setSummary(com.bravazo.sharedlibrary.R.string.auto_start_slideshow_tv);
            }
        }

        // Sets the initial enabled state and time summaries of the sleep window rows.
        recalculateSleep();

        // Relabels auto-start and sleep as business features in two cases: the user has a lifetime
        // purchase, or the remote flag "iap_pro_is_lifetime" is off and the user is on trial or
        // not entitled. "startOnBootNew" needs its null check because the version branch above may
        // have removed it.
        if (IAP.isLifetime(this) || (!RemoteConfig.bool("iap_pro_is_lifetime") && (IAP.isTrial(this) || IAP.isEntitled(this) == false))) {
            Preference startCategory = findPreference("startCategory");
            Preference newBootSetting = findPreference("startOnBootNew");
            if (newBootSetting != null) {
                newBootSetting.setTitle(getResources().getString(com.bravazo.sharedlibrary.R.string.settings_business_auto_start));
                newBootSetting.setSummary(newBootSetting.getSummary() + " " + getResources().getString(com.bravazo.sharedlibrary.R.string.setting_business_required));
            }
            Preference sleep = findPreference("sleep");
            if (sleep != null) {
                sleep.setTitle(getResources().getString(com.bravazo.sharedlibrary.R.string.settings_business_sleep));
                sleep.setSummary(sleep.getSummary() + " " + getResources().getString(com.bravazo.sharedlibrary.R.string.setting_business_required));
            }
        }

        // Amazon TVs below API 30 show the still-watching warning banner from the activity layout.
        if (SDKHelper.isTV(this) && Constants.AMAZON_DEVICE && Build.VERSION.SDK_INT < 30) {
            TextView text = findViewById(R.id.warning_layout_text);
            text.setText(com.bravazo.sharedlibrary.R.string.still_watching_warning);
            findViewById(R.id.warning_layout).setVisibility(View.VISIBLE);
        }

        // With local photos enabled, the combine-sources switch gets a summary naming the app;
        // otherwise the switch is removed.
        if (pref.getBoolean("enable_local_photos", false)) {
            SwitchPreference combine = (SwitchPreference) findPreference("slideshowCombineSources");
            combine.setSummary(getResources().getString(com.bravazo.sharedlibrary.R.string.combine_slideshow_summary, getResources().getString(R.string.app_name)));
        } else {
            Preference contentCategory = findPreference("contentCategory");
            Preference slideshowCombineSources = findPreference("slideshowCombineSources");
            ((PreferenceCategory) contentCategory).removePreference(slideshowCombineSources);
        }

        // The screensaver shortcut is removed on Amazon devices, on Chromebooks, and on TVs whose
        // manufacturer string is exactly "Google".
        if (Constants.AMAZON_DEVICE || SharedConstants.isChromebook(SettingsSlideshowActivity.this) || (SDKHelper.isTV(this) && "Google".equals(Build.MANUFACTURER))) {
            Preference startCategory = findPreference("startCategory");
            Preference setAsScreensaver = findPreference("setAsScreensaver");
            ((PreferenceCategory) startCategory).removePreference(setAsScreensaver);
        }
        // When refreshing is not allowed, both refresh rows go. Each is null-checked because the
        // newAutoUpdate branch above already removed one of them.
        if (!Constants.allowSlideshowRefresh(this)) {
            Preference contentCategory = findPreference("contentCategory");
            Preference slideshowRefresh = findPreference("slideshowRefresh");
            if (slideshowRefresh != null) {
                ((PreferenceCategory) contentCategory).removePreference(slideshowRefresh);
            }
            Preference slideshowAutoRefresh = findPreference("slideshowAutoRefresh");
            if (slideshowAutoRefresh != null) {
                ((PreferenceCategory) contentCategory).removePreference(slideshowAutoRefresh);
            }
        }
    }

    /**
     * Handles taps on preference rows. Branches that return true consume the click, and the rest
     * reach the super call at the end; this includes the albums branch, which starts its screen
     * and still falls through. For switch rows the new checked value is already stored when this
     * runs, so reads of SharedPreferences here see the post-tap state.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if ("slideshowAlbums".equals(preference.getKey())) {
            Intent intent = new Intent();
            intent.setClass(this, SlideshowAlbumsActivity.class);
            startActivity(intent);
        } else if ("slideshowDisplay".equals(preference.getKey())) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsSlideshowDisplayActivity.class);
            // Passes the caller's "gallery" extra through unchanged, defaulting to false.
            intent.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
            startActivity(intent);
            return true;
        } else if ("slideshowmusic".equals(preference.getKey())) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsMusicActivity.class);
            startActivity(intent);
            return true;
        } else if ("slideshowVideos".equals(preference.getKey())) {
            // Mirrors the just-stored videos switch value onto the mute-videos row.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean video = pref.getBoolean("slideshowVideos", false);
            if (video)
                getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(true);
            else
                getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(false);
        } else if ("sleep".equals(preference.getKey())) {
            // Switching sleep on while IAP.isLifetime holds opens the purchase screen and turns
            // the switch back off. setChecked(false) also persists false, and returning false
            // skips recalculateSleep and the super call.
            if (((SwitchPreference) preference).isChecked()) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if (IAP.isLifetime(this)) {
                    IAP.show(this, true);
                    ((SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("sleep")).setChecked(false);
                    return false;
                }
            }
            // Enables or disables the start and end rows to match the new switch state.
            recalculateSleep();
        } else if ("sleepStart".equals(preference.getKey())) {
            // The picker opens at the stored start time, 00:00 by default, in 24-hour mode when
            // the device uses it. The callback stores the chosen time and refreshes the summaries.
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int sleepStartHour = pref.getInt("sleepStartHour", 0);
            int sleepStartMinute = pref.getInt("sleepStartMinute", 0);

            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    SharedPreferences.Editor e = pref.edit();
                    e.putInt("sleepStartHour", hourOfDay);
                    e.putInt("sleepStartMinute", minute);
                    e.apply();
                    recalculateSleep();
                }
            }, sleepStartHour, sleepStartMinute, DateFormat.is24HourFormat(this));

            //override TimePickerDialog / change attribute
            {
                // Styling is applied before show(). The focus link runs after show() because it
                // needs the dialog's positive button, and it does nothing when that button is not
                // found.
                fixTimePickerDialog(timePickerDialog);
            }
            timePickerDialog.show();
            {
                fixTimePickerDialog2(timePickerDialog);
            }
        } else if ("sleepEnd".equals(preference.getKey())) {
            // Same flow as the start picker, but for the end time, which defaults to 07:00; the
            // local names reuse the start wording but hold end values.
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int sleepStartHour = pref.getInt("sleepEndHour", 7);
            int sleepStartMinute = pref.getInt("sleepEndMinute", 0);

            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    SharedPreferences.Editor e = pref.edit();
                    e.putInt("sleepEndHour", hourOfDay);
                    e.putInt("sleepEndMinute", minute);
                    e.apply();
                    recalculateSleep();
                }
            }, sleepStartHour, sleepStartMinute, DateFormat.is24HourFormat(this));

            //override TimePickerDialog / change attribute
            {
                fixTimePickerDialog(timePickerDialog);
            }
            timePickerDialog.show();
            {
                fixTimePickerDialog2(timePickerDialog);
            }
        } else if ("startOnBootNew".equals(preference.getKey())) {
            // Switching boot-start on while IAP.isLifetime holds opens the purchase screen,
            // reverts the switch to off and persists that, then returns false before any
            // permission check.
            if (((SwitchPreference) preference).isChecked()) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if (IAP.isLifetime(this)) {
                    IAP.show(this, true);
                    ((SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("startOnBootNew")).setChecked(false);
                    return false;
                }
            }
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // If boot-start is now stored on but overlay drawing is not granted on API 29+, a
            // dialog explains the permission. OK opens the system overlay settings for this
            // package. Cancel calls recalculateAutoStart, which stores false and unchecks the
            // switch because the permission is still missing.
            if (pref.getBoolean("startOnBootNew", false)) {
                if (Build.VERSION.SDK_INT >= 29) {
                    boolean canOverlay = Settings.canDrawOverlays(this);
                    if (!canOverlay) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                                .title(R.string.start_app)
                                .content(R.string.slideshow_start_permission_dialog)
                                .positiveText(R.string.dialog_ok)
                                .positiveFocus(true)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction action) {
                                        try {
                                            Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                            myIntent.setData(Uri.parse("package:" + getPackageName()));
                                            startActivity(myIntent);
                                        } catch (Throwable t) {
                                            Bravazo.log("", t);
                                            Constants.showOKDialog(SettingsSlideshowActivity.this, R.string.app_name, com.bravazo.sharedlibrary.R.string.no_overlay_launch);
                                        }
                                    }

                                })
                                .negativeText(R.string.dialog_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        recalculateAutoStart();
                                    }
                                });
                        MaterialDialog d = builder.build();
                        // Applies the rounded-corner background to the dialog window before
                        // showing it.
                        d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        d.show();
                    }
                }
            }
        } else if ("setAsScreensaver".equals(preference.getKey())) {
            // Opens the system screensaver settings in a new task; any failure to launch shows an
            // explanatory OK dialog.
            try {
                Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Throwable t) {
                SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.set_as_screensaver), getResources().getString(com.bravazo.sharedlibrary.R.string.set_as_screensaver_failed));
            }
        }
        // Branches without an early return end here, so the framework's default handling still
        // runs for them.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Gives the hour, minute and AM/PM fields of the picker the "focused" drawable as background.
     * Only the hour view is null-checked, so the block runs only when the picker's layout contains
     * the time_picker_hour id.
     */
    public void fixTimePickerDialog(final TimePickerDialog timePickerDialog) {
        View hour = timePickerDialog.getTimePicker().findViewById(R.id.time_picker_hour);
        View minute = timePickerDialog.getTimePicker().findViewById(R.id.time_picker_minute);
        View amPm = timePickerDialog.getTimePicker().findViewById(R.id.time_picker_amPm);
        if (hour != null) {
            hour.setBackgroundResource(R.drawable.focused);
            minute.setBackgroundResource(R.drawable.focused);
            amPm.setBackgroundResource(R.drawable.focused);
        }
    }

    /**
     * Links D-pad right from the last time field to the dialog's OK button. The link starts at the
     * minute field when AM/PM is not visible (24-hour mode), otherwise at AM/PM. Nothing happens
     * if either field or the button is missing.
     */
    public void fixTimePickerDialog2(final TimePickerDialog timePickerDialog) {
        View minute = timePickerDialog.getTimePicker().findViewById(R.id.time_picker_minute);
        View amPm = timePickerDialog.getTimePicker().findViewById(R.id.time_picker_amPm);
        if (minute != null && amPm != null) {
            Button positiveButton = timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                if (amPm.getVisibility() != View.VISIBLE)
                    minute.setNextFocusRightId(positiveButton.getId());
                else
                    amPm.setNextFocusRightId(positiveButton.getId());
            }
        }
    }

    /**
     * Acts only on API 29+ and non-Amazon devices. It clears the stored boot-start flag when
     * overlay permission is missing, then sets the switch to the stored value. It runs on Cancel
     * in the permission dialog and on every resume. If the permission was granted in system
     * settings, the switch stays on when the user returns; otherwise it turns off.
     */
    public void recalculateAutoStart() {
        if (Build.VERSION.SDK_INT >= 29) {
            if (!Constants.AMAZON_DEVICE) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean canOverlay = Settings.canDrawOverlays(this);
                if (!canOverlay) {
                    SharedPreferences.Editor prefSE = pref.edit();
                    prefSE.putBoolean("startOnBootNew", false);
                    prefSE.apply();
                }
                SwitchPreference newBootSetting = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("startOnBootNew");
                if (newBootSetting != null)
                    newBootSetting.setChecked(pref.getBoolean("startOnBootNew", false));
            }
        }
    }

    /**
     * Enables the start and end rows only while "sleep" is stored on, then writes their summaries
     * as formatted times.
     */
    public void recalculateSleep() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (pref.getBoolean("sleep", false)) {
            getPreferenceScreen().getPreferenceManager().findPreference("sleepStart").setEnabled(true);
            getPreferenceScreen().getPreferenceManager().findPreference("sleepEnd").setEnabled(true);
        } else {
            getPreferenceScreen().getPreferenceManager().findPreference("sleepStart").setEnabled(false);
            getPreferenceScreen().getPreferenceManager().findPreference("sleepEnd").setEnabled(false);
        }

        // The pattern follows the device's 12/24-hour setting. A stored start of 0:00 shows as
        // 12:00 plus the AM marker in 12-hour mode and as 00:00 in 24-hour mode.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        if (DateFormat.is24HourFormat(this)) {
            sdf = new SimpleDateFormat("HH:mm");
        }
        int sleepStartHour = pref.getInt("sleepStartHour", 0);
        int sleepStartMinute = pref.getInt("sleepStartMinute", 0);
        // A current Date serves only as a carrier for hour and minute, since neither pattern shows
        // the day. The same object is then reset to the end time, which defaults to 7:00.
        Date dt = new Date();
        dt.setHours(sleepStartHour);
        dt.setMinutes(sleepStartMinute);
        getPreferenceScreen().getPreferenceManager().findPreference("sleepStart").setSummary(sdf.format(dt));

        int sleepEndHour = pref.getInt("sleepEndHour", 7);
        int sleepEndMinute = pref.getInt("sleepEndMinute", 0);
        dt.setHours(sleepEndHour);
        dt.setMinutes(sleepEndMinute);
        getPreferenceScreen().getPreferenceManager().findPreference("sleepEnd").setSummary(sdf.format(dt));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.slideshow:
                // Needs a live Bravazo instance with an account; otherwise the item is consumed
                // and nothing happens. Users who are not entitled get the purchase screen.
                if (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getAccount() != null) {
                    if (!IAP.isEntitled(this)) {
                        IAP.show(this);
                        return true;
                    } else {
                        SnapAlbum a = new SnapAlbum();
                        a.put("id", "slideshow");
                        Intent intent = new Intent();
                        intent.setClass(this, GalleryActivity.class);
                        intent.putExtra("account", Bravazo.INSTANCE.getAccount());
                        intent.putExtra("selection", 0);
                        // The stored session "startingLocation" picks the mode. "root", or any
                        // value containing "_root" such as "abc_root", starts a multi-source
                        // slideshow on album id "slideshow". Any other value, such as "abc",
                        // becomes the album id and is sent with the "slideshow" extra.
                        String startingLocation = SDKHelper.getSessionString(SettingsSlideshowActivity.this, "startingLocation", "root");
                        if (startingLocation.equals("root") || startingLocation.contains("_root")) {
                            intent.putExtra("multiSlideshow", true);
                        } else {
                            a.put("id", startingLocation);
                            intent.putExtra("slideshow", true);
                        }
                        intent.putExtra("album", a);
                        intent.putExtra("testSlideshow", true);
                        intent.putExtra("finish", true);
                        startActivity(intent);
                    }
                }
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
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Delegates to the shared-library helper with this activity and a null second argument.
     */
    private void configureSlideshowAnimationPreference() {
        SlideshowAnimationSettingsActivity.configurePreference(this, null);
    }

    private void configureSlideshowAnimationSpeedPreference() {
        SlideshowAnimationSpeedSettingsActivity.configurePreference(this, null);
    }

    /**
     * When the PIN lock preference is on, records the last-active time on the app lock before
     * pausing, so the lock timeout is measured from leaving this screen.
     */
    @Override
    protected void onPause() {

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
        // Recomputes the padding with a 4-unit base margin on the left, right and bottom, added to
        // the calibration offset; the top gets only calibration plus the TV offset. With base 8,
        // calibrate 10 and TV offset 16 this gives left 18, top 26, right 18, bottom 18.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        View mainLayout = findViewById(R.id.mainLayout);
        if (mainLayout != null) {
            int padding = SDKHelper.scaleToDPI(this, 4);
            int padding2 = pref.getInt("calibrate", 0);
            int padding3 = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
            mainLayout.setPadding(padding + padding2, padding2 + padding3, padding + padding2, padding + padding2);
        }

        // Re-syncs the boot-start switch, which matters after returning from the overlay
        // permission screen.
        recalculateAutoStart();

        // Refreshed on every resume so choices made in the animation sub-screens show here when
        // the user comes back.
        SlideshowAnimationSettingsActivity.refreshPreferenceSummary(this);
        SlideshowAnimationSpeedSettingsActivity.refreshPreferenceSummary(this);
        super.onResume();
    }
}
