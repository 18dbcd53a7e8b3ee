/*
 * Shows the purchase and FAQ preference screen. onCreate refreshes purchases through IAP, inflates
 * the purchase preferences and, when the remote flag "iap_pro_is_lifetime" is true, removes the
 * "business" and "oneTime" entries from the purchase category. Taps go first to
 * FAQUtils.handlePreference, and only unhandled keys reach the superclass; pause and resume handle
 * the app-lock timestamp and calibrated padding.
 */
package com.bravazo.flickfolio;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.FAQUtils;

public class SettingsPurchaseFAQActivity extends AppCompatPreferenceActivity {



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

            setTitle("");
            // The purchase refresh starts before the preferences are inflated, and nothing in this
            // class waits for it to finish.
            IAP.refreshPurchases(this);

            Toolbar bar = (Toolbar) findViewById(R.id.actionbar);
            setSupportActionBar(bar);
            enableBackButton();

            addPreferencesFromResource(R.layout.settings_purchase);
            boolean isLifetime = RemoteConfig.bool("iap_pro_is_lifetime");
            // With the flag false, every entry from the XML stays in place.
            if (isLifetime) {
                Preference fieldsCategory = this.findPreference("purchaseCategory");
                Preference business = this.findPreference("business");
                Preference oneTime = this.findPreference("oneTime");
                PreferenceCategory fieldCategory = (PreferenceCategory)fieldsCategory;
                fieldCategory.removePreference(business);
                fieldCategory.removePreference(oneTime);
            }
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            // Dividers are set in onPostCreate, once the content and preferences exist, as a
            // fixed-color line one pixel high.
            getListView().setDivider(new ColorDrawable(0xff888888));
            getListView().setDividerHeight(1);
        }

    @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                             final Preference preference) {

            // A true result from FAQUtils.handlePreference means the tap is consumed and the
            // superclass never sees it.
            if (FAQUtils.handlePreference(this, preference.getKey()))
                return true;

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The toolbar's back arrow arrives as android.R.id.home and closes this screen.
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
            // When the "lock" preference is on, stamps the app lock's last-active time before
            // pausing, guarding against a missing lock manager or app lock.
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
            // Example: with calibrate 10 and scaleToDPI(4) returning S, left, right and bottom
            // become S + 10 and top becomes 10, plus scaleToDPI(8) on a TV.
            if (layout != null)
                layout.setPadding(SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0), preferences.getInt("calibrate", 0) + (SDKHelper.isTV(this)?SDKHelper.scaleToDPI(this, 8):0), SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0), SDKHelper.scaleToDPI(this, 4) + preferences.getInt("calibrate", 0));

            super.onResume();
        }
    }
