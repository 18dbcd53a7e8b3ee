/*
 * Builds a support and help preference screen from the settings_support resource, fills the
 * summaries for email, support code, license code and version, and removes entries that don't
 * apply to the device. Clicks are dispatched by preference key in onPreferenceTreeClick to
 * dialogs, external intents or background work; keys it does not consume go on to
 * FAQUtils.handlePreference and then to the superclass. The mAdvanced field counts taps on the
 * version entry for as long as the activity lives. onPause records lock activity time when the
 * "lock" setting is on, and onResume pads the main layout by a DPI-scaled base plus the stored
 * calibrate offset.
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.database.DatabaseManager;
import com.bravazo.sharedlibrary.settings.DefaultSettings;
import com.bravazo.sharedlibrary.FAQUtils;

public class SettingsSupportActivity extends AppCompatPreferenceActivity {
    /**
     * Counts clicks on the "version" entry. Only the tap that makes it exactly 10 appends the
     * advanced preferences, so they are added once; later taps go past 10 and never match again.
     * The count is not saved, so it starts from zero whenever the activity is recreated.
     */
    private int mAdvanced = 0;

    public SettingsSupportActivity() {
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
        setTitle(R.string.settings_support);

        IAP.refreshPurchases(this);

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);

        enableBackButton();
        // The preferences must be inflated before any findPreference call below, or those lookups
        // return null.
        addPreferencesFromResource(R.layout.settings_support);

        // On TV the web FAQ entry is removed from mainCategory. The cast assumes mainCategory is a
        // PreferenceCategory that holds "faq". The click handler also checks for TV before opening
        // that link.
        if (SDKHelper.isTV(this)) {
            // remove the web FAQ link on TV
            Preference mainCategory = findPreference("mainCategory");
            Preference faqPreference = findPreference("faq");
            ((PreferenceCategory)mainCategory).removePreference(faqPreference);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        findPreference("mainCategory");
        Preference emailPreference = findPreference("emailSupport");
        // The email summary is formatted with the contact address and the stored
        // crashlyticsUserId, and shows "unknown" when no id is saved. The support code entry below
        // shows "--" for the same missing value.
        emailPreference.setSummary(getResources().getString(com.bravazo.sharedlibrary.R.string.settings_email_support, "support@app.example", settings.getString("crashlyticsUserId", "unknown")));
        Preference codePreference = findPreference("supportCode");
        codePreference.setSummary(settings.getString("crashlyticsUserId", "--"));
        Preference pk = findPreference("googlePlayID");
        pk.setSummary(IAP.getFormattedLicenseCode(this));
        Preference v = findPreference("version");
        // The version summary is a fixed literal rather than a value read from the installed
        // package.
        v.setSummary("7.9.14 (904)");

        // The slideshowstops entry stays only when Constants.AMAZON_TV is true. Elsewhere it is
        // removed from faqCategory, so its click branch below can't be reached.
        if (!Constants.AMAZON_TV) {
            Preference category = findPreference("faqCategory");
            Preference slideshowStops = findPreference("slideshowstops");
            ((PreferenceCategory)category).removePreference(slideshowStops);
        }

        // Logging a new Throwable attaches the current stack trace to the message.
        Bravazo.log("Help Activity", new Throwable("Help Activity"));
    }

    /**
     * Restoring defaults first asks for confirmation in a dialog. Any other key is matched in
     * order. Branches that return true stop there, while emailSupport, faq, version and
     * clear_locations fall through to FAQUtils.handlePreference and then to the superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        if ("restoreDefaultSettings".equals(preference.getKey())){
            MaterialDialog d = new MaterialDialog.Builder(SettingsSupportActivity.this)
                    .title(com.bravazo.sharedlibrary.R.string.restore_default_settings)
                    .content(com.bravazo.sharedlibrary.R.string.restore_default_settings_message).positiveText(com.bravazo.sharedlibrary.R.string.restore_settings)
                    .positiveFocus(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Only when DefaultSettings.restore reports success is the sync worker
                            // cancelled, the static storage locations in SDKHelper set to null and
                            // the memory caches cleared, before the screen closes. On failure
                            // nothing is reset and the screen stays open.
                            if(DefaultSettings.restore(SettingsSupportActivity.this)) {
                                SyncWorker.cancel(SettingsSupportActivity.this);
                                SDKHelper.sDataDirectoryLocation = null;
                                SDKHelper.sUserStorageLocation = null;
                                Bravazo.clearMemoryCaches();
                                Toast.makeText(SettingsSupportActivity.this, com.bravazo.sharedlibrary.R.string.default_settings_restored, Toast.LENGTH_SHORT).show();
                                SettingsSupportActivity.this.finish();
                            } else {
                                Toast.makeText(SettingsSupportActivity.this, com.bravazo.sharedlibrary.R.string.default_settings_restore_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .negativeText(R.string.cancel).build();
            // getWindow() is called after build() and before show(), because it needs the built
            // dialog.
            d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
            d.show();
            return true;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (preference.getKey().equals("emailSupport")) {
                // The mail chooser opens only when neither the AMAZON flag nor TV applies.
                // Otherwise the click does nothing here and falls through to FAQUtils.
                if (!Constants.AMAZON && !SDKHelper.isTV(this)) {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    //noinspection SpellCheckingInspection
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"help@app.example"});
                    // The subject ends with the stored user id, or with nothing when no id is
                    // saved.
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FlickFolio for Flickr - " + prefs.getString("crashlyticsUserId", ""));
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
            } else if (preference.getKey().equals("faq")) {
                if (!SDKHelper.isTV(this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/help/"));
                    startActivity(i);
                }
            } else if (preference.getKey().equals("version")) {
                // The pre-increment means the first tap makes mAdvanced 1, so the tenth tap is the
                // one that reaches 10.
                if (++mAdvanced == 10) {
                    addPreferencesFromResource(R.layout.settings_advanced);
                }
            } else if (preference.getKey().equals("missingPhotos")) {
                Analytics.logEvent("action_missingPhotos");
                SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_missing_photos), getResources().getString(com.bravazo.sharedlibrary.R.string.flickr_limit));
                return true;
            } else if (preference.getKey().equals("purchase")) {
                Analytics.logEvent("action_help_purchase");
                // The restore request is sent on its own thread with the user id plus a "
                // help_screen" suffix, for example "abc help_screen". It is skipped when no id is
                // stored.
                final String user = prefs.getString("crashlyticsUserId", null);
                if (user != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            IAPActivity.sendRestore(SettingsSupportActivity.this, user + " " + "help_screen");
                        }
                    }).start();
                }
                // On a non-TV device it first tries the web-page form, with the answer string
                // padded with spaces and a final flag of false. If that throws, or on TV, the
                // second call shows faq_purchase_answer formatted with that same answer string and
                // a final flag of true.
                if (!SDKHelper.isTV(this)) {
                    // show the answer as a web page
                    try {
                        SharedConstants.openOrDisplayWebpage(this, "", " " + getResources().getString(R.string.faq_need_to_purchase_answer) + " ", getResources().getString(R.string.faq_need_to_purchase_answer), false);
                        return true;
                    } catch (Throwable t) {
                    }
                }
                SharedConstants.openOrDisplayWebpage( this, "", String.format(getResources().getString(com.bravazo.sharedlibrary.R.string.faq_purchase_answer), getResources().getString(R.string.faq_need_to_purchase_answer)), getResources().getString(R.string.faq_need_to_purchase_answer), true);
                return true;
            } else if (preference.getKey().equals("business")) {
                // open the page in a browser, else fall back to a dialog
                if (!SDKHelper.isTV(this)) {
                    // startActivity throws when no activity can open the link. The throw is
                    // caught, and control falls to the dialog below, which is also the only path
                    // on TV.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.app.example/pro"));
                        startActivity(intent);
                        return true;
                    } catch (Throwable t) {
                    }
                }
                // The dialog uses the same title and answer text whether it was reached from TV or
                // from a failed browser launch.
                SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_business_license), getResources().getString(R.string.faq_business_license_answer));
                return true;
            } else if (preference.getKey().equals("slideshowstops")) {
                // open the page in a browser, else fall back to a dialog
                if (!SDKHelper.isTV(this)) {
                    // This works like the business branch: it tries a browser first, and on TV or
                    // on any throw it shows the slideshowstops dialog instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.app.example/slideshowstops"));
                        startActivity(intent);
                        return true;
                    } catch (Throwable t) {
                    }
                }
                SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_slideshowstops), getResources().getString(com.bravazo.sharedlibrary.R.string.faq_slideshowstops_answer));
                return true;
            } else if (preference.getKey().equals("clear_locations")) {
                // The deletion runs on a background thread and is not waited on, so the click goes
                // on to FAQUtils and the superclass while locations may still be being deleted.
                new Thread(new Runnable() {
                    public void run() {
                        DatabaseManager.getInstance(getBaseContext()).deleteAllLocations();
                        Bravazo.log("Sam - deleted all locations");
                    }
                }).start();
            }
        }
        if (FAQUtils.handlePreference(this, preference.getKey()))
            return true;
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onDestroy() {
        // checkLogging runs before super.onDestroy, while the activity is still a usable context.
        SelectAlbumActivity.checkLogging(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen instead of going to a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The last-active time is stamped only when the "lock" setting is on. Both the LockManager
        // instance and its app lock are null-checked before use.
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
            // All sides get the calibrate offset. Left, right and bottom also get the scaled 4,
            // and only the top gets the TV extra. For example, if 4 scales to 8 and 8 to 16 with
            // calibrate 10, then on TV the top is 26 and the other sides 18; elsewhere the top is
            // 10.
            v.setPadding(p+c, extra+c, p+c, p+c);
        }
        super.onResume();
    }

}
