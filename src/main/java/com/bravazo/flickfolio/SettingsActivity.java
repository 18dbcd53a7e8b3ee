/*
 * Builds and runs the app's settings screen. onCreate inflates the preference XML, then removes
 * rows according to store flavor, device type, remote config and license state.
 * onPreferenceTreeClick sends each tapped row to a sub-screen, a store page, a purchase dialog,
 * manage() or the PIN lock. onResume checks the license rows again, so a license change made while
 * the screen was away can close or reshape it. The account from the launching intent is passed on
 * to child screens. Refresh result codes from children are relayed to this screen's caller.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.TVReviewActivity;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import java.io.File;
import java.util.Locale;

public class SettingsActivity extends AppCompatPreferenceActivity 
{
	/**
	 * Request code for the PIN setup screen. onActivityResult matches it to undo the lock toggle
	 * when setup does not return RESULT_OK.
	 */
	private static final int LOCK_REQUEST = 88;
	/**
	 * Account taken from the launching intent's "account" extra, or null if the extra is absent.
	 * It is forwarded unchanged to AccountsActivity, SettingsDownloadActivity and
	 * DownloadLocationActivity.
	 */
	private Account m_account = null;
    @Override
	public void onStart()
	{
		super.onStart();
	}

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
		setTitle(R.string.menu_settings);

        // Called before any of the IAP.is* checks below decide which license rows stay.
        IAP.refreshPurchases(this);
        setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();

		m_account = (Account)getIntent().getSerializableExtra("account");
	    
		// The base settings are inflated first and the store-specific app list is appended after.
		// This lets the findPreference calls below see rows from both resources.
		addPreferencesFromResource(R.layout.settings);
		
		// Store flavor picks the app list and drops the other store's review row; both branches
		// assume settingsCategory contains that row. The title change on a listed app row is
		// null-guarded.
		if (Constants.AMAZON_STORE)
		{
			addPreferencesFromResource(R.layout.amazonapps);
			PreferenceCategory cat = (PreferenceCategory)findPreference("settingsCategory");
			Preference pref = findPreference("androidMarket");
			cat.removePreference(pref);
			pref = findPreference("anfolio");
			if (pref != null)
				pref.setTitle(2131951865);
		}
		else
		{
			addPreferencesFromResource(R.layout.apps);
			PreferenceCategory cat = (PreferenceCategory)findPreference("settingsCategory");
			Preference pref = findPreference("amazon");
			cat.removePreference(pref);
			pref = findPreference("nfolio");
			if (pref != null)
				pref.setTitle(2131951865);
		}
		
		// Review rows are hidden when ReviewUtils disallows reviews or during a trial. One store
		// row is already gone from the branch above, so both removals are null-checked.
		if (!ReviewUtils.reviewAllowed(this) || IAP.isTrial(this))
		{
	        PreferenceCategory cat = (PreferenceCategory)findPreference("settingsCategory");
			Preference pref = findPreference("amazon");
			if (pref != null)
				cat.removePreference(pref);
			pref = findPreference("androidMarket");
			if (pref != null)
				cat.removePreference(pref);
		}
	
		// On TV, or when the remote flag show_download_upload is false, the downloads/uploads row
		// and the iosbeta row are removed together.
		if (SDKHelper.isTV(this) || !RemoteConfig.bool("show_download_upload"))
		{
	        PreferenceCategory cat = (PreferenceCategory)findPreference("settingsCategory");
			Preference pref = findPreference("downloadsanduploads");
			cat.removePreference(pref);
			pref = findPreference("iosbeta");
			cat.removePreference(pref);
		}
		
        // Paid, non-trial users get the current-license row with its summary instead of the
        // purchase row. Trial or unentitled users keep purchase but lose the current-license row.
        // The pcode row is removed in both branches.
        if (IAP.isEntitled(this) && !IAP.isTrial(this))
		{
	        PreferenceCategory cat = (PreferenceCategory)findPreference("licenseCategory");
			Preference pref = findPreference("purchase");
			cat.removePreference(pref);
			pref = findPreference("current");
			pref.setSummary(IAP.getCurrentLicense(this));
			pref = findPreference("pcode");
			cat.removePreference(pref);
		}
		else
		{
	        PreferenceCategory cat = (PreferenceCategory)findPreference("licenseCategory");
			Preference pref = findPreference("current");
			cat.removePreference(pref);
			pref = findPreference("pcode");
			cat.removePreference(pref);
		}
		
		// Logs the license flags that the row pruning below depends on.
		Bravazo.log("IAP isTrial: " + IAP.isTrial(this));
		Bravazo.log("IAP isEntitled: " + IAP.isEntitled(this));
		Bravazo.log("IAP isSubscription: " + IAP.isSubscription(this));
		Bravazo.log("IAP isLifetime: " + IAP.isLifetime(this));
		Bravazo.log("IAP isBusiness: " + IAP.isBusiness(this));
		Bravazo.log("IAP isLimitedBusiness: " + IAP.isLimitedBusiness(this));
		// Paid build without a business license: lifetime is always removed. Business stays only
		// when iap_show_business is on and the user has no subscription. Example: paid build,
		// subscriber, flag on → both rows go.
		if (!IAP.isFree() && !IAP.isBusiness(this))
		{
            PreferenceCategory cat = (PreferenceCategory)findPreference("licenseCategory");
			Preference pref = findPreference("lifetime");
			cat.removePreference(pref);
			if (!RemoteConfig.bool("iap_show_business") || IAP.isSubscription(this)) {
				pref = findPreference("business");
				cat.removePreference(pref);
			}
		}
		else
		{
			// Free build or business license: business, trial or unentitled users lose both
			// business and lifetime. An entitled, non-business, non-trial user keeps business, and
			// keeps lifetime only with a subscription. Example: free build, entitled subscriber →
			// both rows stay.
			if (IAP.isBusiness(this) || IAP.isTrial(this) || !IAP.isEntitled(this))
			{
				PreferenceCategory cat = (PreferenceCategory)findPreference("licenseCategory");
				Preference pref = findPreference("business");
				cat.removePreference(pref);
				pref = findPreference("lifetime");
				cat.removePreference(pref);
			}
			else
			{
				if (!IAP.isSubscription(this)) {
					PreferenceCategory cat = (PreferenceCategory)findPreference("licenseCategory");
					Preference pref = findPreference("lifetime");
					cat.removePreference(pref);
				}
			}
		}
		
		// The manage row survives if lemon_sub is stored true or IAP reports a subscription.
		// onResume removes it again whenever IAP reports no subscription, whatever lemon_sub says.
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("lemon_sub", false) && !IAP.isSubscription(this)) {
			PreferenceCategory cat = (PreferenceCategory)findPreference("licenseCategory");
			Preference pref = findPreference("manage");
			cat.removePreference(pref);
		}

        // The review row is removed unconditionally; reviews are reached only through the store
        // rows handled above.
        PreferenceCategory cat = (PreferenceCategory)findPreference("settingsCategory");
		Preference pref = findPreference("review");
		cat.removePreference(pref);
		
		cat = (PreferenceCategory)findPreference("settingsCategory");
		// syncLocation is kept only on TV, and only when there is a second storage location to
		// choose from.
		pref = findPreference("syncLocation");
		if (SDKHelper.isTV(this)) {
			// From API 19, at least two non-null external file dirs are needed. Example: dirs =
			// [primary, null] gives cnt 1, so the row is removed.
			if (SDKHelper.VERSION >= 19) {
				File[] dirs = SDKHelper.getExternalFilesDirs(this);
				if (dirs != null && dirs.length > 0) {
					int cnt = 0;
					for (File dir : dirs) {
						if (dir != null)
							cnt++;
					}
					if (cnt <= 1)
						cat.removePreference(pref);
				} else {
					cat.removePreference(pref);
				}
			} else {
				// Below API 19, at least one external mount must be found for the row to stay.
				if (DownloadLocationActivity.getExternalMounts().size() <= 0)
					cat.removePreference(pref);
			}
		} else {
			cat.removePreference(pref);
		}

		// A default weather location is loaded only when none is stored, so an existing value is
		// not replaced here.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("weatherLocation", null) == null) {
			SnapWeatherOperations.loadDefaultLocation(this);
		}

		ReviewUtils.settings(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
	}

	/**
	 * Routes a tapped row by its key. Branches that open their own screen return true; all others
	 * fall through to super. Any Throwable is only logged and also falls through to super. A row
	 * with a null key throws on the first comparison and takes that same path.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
	{
	    try {
			if (preference.getKey().equals("accountSettings")) {
				Intent intent = new Intent();
				intent.setClass(this, AccountsActivity.class);
				intent.putExtra("account", m_account);
				startActivity(intent);
				return true;
			}
			else if (preference.getKey().equals("lock")) {
				// On: the lock screen takes the new PIN, and "lock" stays on only once one is set
				// (onActivityResult). Off: the app lock stops.
				if (((TwoStatePreference) preference).isChecked()) {
					Application.enableLock(this);
					Intent intent = new Intent();
					intent.setClass(this, SnapAppLockActivity.class);
					intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
					startActivityForResult(intent, LOCK_REQUEST);
				} else {
					LockManager.getInstance().disableAppLock();
				}
				return true;
			}
			else if (preference.getKey().equals("pcode")) {
				// After IAP.addSupportCode the click still falls through to super.
				IAP.addSupportCode(this);
			}
			else if (preference.getKey().equals("forceSync")) {
				Intent intent = new Intent();
				intent.setClass(this, SyncStatsActivity.class);
				intent.putExtra("startSync", true);
				startActivity(intent);
			}
			else if (preference.getKey().equals("setsLimits")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsSetsActivity.class);
				startActivity(intent);
				return true;
			}
			else if (preference.getKey().equals("androidMarket")) {
				// The review flags are committed before anything is launched, so they stay set
				// even if the launch fails.
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("askedReview", true);
				editor.putBoolean("reviewed", true);
				editor.putBoolean("askAgain", false);
				editor.putLong("lastReviewTime", 0);
				SDKHelper.commit(editor);
				if (SDKHelper.isTV(this)) {
					Intent intent = new Intent();
					intent.setClass(this, TVReviewActivity.class);
					intent.putExtra("url_short", Constants.AMAZON_STORE ? SharedConstants.AMAZON_REVIEW_SHORT : SharedConstants.GOOGLE_PLAY_REVIEW_SHORT);
					startActivity(intent);
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					ReviewUtils.askGooglePlay(this);
				} else {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.bravazo.flickfolio"));
					startActivity(intent);
				}
				// The real timestamp is written only after the launch returns. If startActivity
				// throws, the outer catch logs it and lastReviewTime stays at the 0 committed
				// above.
				editor.putLong("lastReviewTime", System.currentTimeMillis());
				SDKHelper.commit(editor);
			} else if (preference.getKey().equals("amazon")) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("askedReview", true);
				editor.putBoolean("reviewed", true);
				editor.putBoolean("askAgain", false);
				editor.putLong("lastReviewTime", System.currentTimeMillis());
				SDKHelper.commit(editor);
				if (SDKHelper.isTV(this)) {
					Intent intent = new Intent();
					intent.setClass(this, TVReviewActivity.class);
					intent.putExtra("url_short", Constants.AMAZON_STORE ? SharedConstants.AMAZON_REVIEW_SHORT : SharedConstants.GOOGLE_PLAY_REVIEW_SHORT);
					startActivity(intent);
				} else {
					// Without a handler for the app-store scheme, startActivity throws and the web
					// listing opens instead.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.bravazo.flickfolio"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Throwable t) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.bravazo.flickfolio"));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				}
			} else if (preference.getKey().equals("iosbeta")) {
				// The event is logged and shownBeta set before the page opens; apply() writes the
				// flag to disk in the background.
				Analytics.logEvent("action_iosbeta");
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("shownBeta", true);
				editor.apply();
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.photoapps.example/iphone-ipad-and-apple-tv/")));
			} else if (preference.getKey().equals("flickr")) {
				// The sibling-app rows open store listings. A key does not always match its
				// package: picfolio opens photos2 and dfolio opens dropfolio.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.flickr.com/services/apps/FLICKR_APP_ID/")));
			} else if (preference.getKey().equals("flickfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.flickfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("fotofolio2")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.fotofolio2"));
				startActivity(intent);
			} else if (preference.getKey().equals("gfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.gfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("nfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.nfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("photofolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.photofolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("picfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.photos2"));
				startActivity(intent);
			} else if (preference.getKey().equals("smugfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.smugfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("skyfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.skyfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("zfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.zfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("shutterfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.shutterfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("dfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.bravazo.dropfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("aflickfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.flickfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("anfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.nfolio"));
				startActivity(intent);
			} else if (preference.getKey().equals("afotofolio2")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.fotofolio2&ie=UTF8&camp=1789&creative=9325&creativeASIN=B08C5LWN3K&linkCode=as2&tag=ASSOCIATE_TAG&linkId=LINK_ID"));
				startActivity(intent);
			} else if (preference.getKey().equals("apicfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.picfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B004L0NGEC&linkCode=as2&tag=ASSOCIATE_TAG&linkId=LINK_ID"));
				startActivity(intent);
			} else if (preference.getKey().equals("agfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.gfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00BLKFB9S&linkCode=as2&tag=ASSOCIATE_TAG&linkId=LINK_ID"));
				startActivity(intent);
			} else if (preference.getKey().equals("adfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.dropfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00ANATEVI&linkCode=as2&tag=ASSOCIATE_TAG&linkId=LINK_ID"));
				startActivity(intent);
			} else if (preference.getKey().equals("askyfolio")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.skyfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B006OR6B2Y&linkCode=as2&tag=ASSOCIATE_TAG&linkId=LINK_ID"));
				startActivity(intent);
			} else if (preference.getKey().equals("slideshow")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsSlideshowActivity.class);
				// The caller's gallery flag, false if absent, is passed through to the slideshow
				// screen.
				intent.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
				startActivity(intent);
				return true;
			} else if ("slideshowDisplay".equals(preference.getKey())) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsSlideshowDisplayActivity.class);
				intent.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("support")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsSupportActivity.class);
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("display")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsDisplayActivity.class);
				// The request code is not checked in onActivityResult; only a refresh result code
				// from this screen matters there.
				startActivityForResult(intent, 202);
				return true;
			} else if (preference.getKey().equals("downloadsanduploads")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsDownloadActivity.class);
				intent.putExtra("account", m_account);
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("helpTranslate")) {
				// Sends an email through a chooser. The body names the device's display language,
				// e.g. "(English)" on an English locale.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@photoapps.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, "Help Translate");
				intent.putExtra(Intent.EXTRA_TEXT, "Send me this email as well as your desired language ("
						+ Locale.getDefault().getDisplayLanguage()
						+ ").  I'll contact you on how you can help translate.");
				startActivity(Intent.createChooser(intent, "Send email..."));
				return true;
			} else if (preference.getKey().equals("syncLocation")) {
				Intent intent = new Intent();
				intent.setClass(this, DownloadLocationActivity.class);
				intent.putExtra("account", m_account);
				// As with the display screen, only a refresh result code from
				// DownloadLocationActivity has any effect.
				startActivityForResult(intent, 87);
				return true;
			} else if (preference.getKey().equals("threads")) {
				// On TV nothing opens, but the click still counts as handled.
				if (!SDKHelper.isTV(this)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.threads.net/photo_apps_example"));
					startActivity(intent);
				}
				return true;
			} else if (preference.getKey().equals("manage")) {
				manage();
			} else if (preference.getKey().equals("lifetime")) {
				// Lifetime rows only show directions in a dialog; no purchase starts here.
				Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.lifetime_directions);
			} else if (preference.getKey().equals("business")) {
				IAP.show(this, true);
			} else if (preference.getKey().equals("purchase")) {
				IAP.show(this);
			} else if (preference.getKey().equals("current")) {
				// Mirrors the pruning in onCreate. Paid build without business → business purchase
				// screen; trial or unentitled → regular purchase screen; lifetime non-bundle →
				// business purchase screen; subscription → manage(). Lifetime bundle owners and
				// non-subscription business licenses get no action.
				if (!IAP.isFree() && !IAP.isBusiness(this)) {
					IAP.show(this, true);
				} else if (IAP.isTrial(this) || (!IAP.isEntitled(this))) {
					IAP.show(this);
				} else {
					if (IAP.isLifetime(this) && !IAP.isBusiness(this)) {
						if (!IAP.isBundle(this)) {
							IAP.show(this, true);
						}
					} else if (IAP.isSubscription(this)) {
						manage();
					}
				}
			} else if ("slideshowDisplay".equals(preference.getKey())) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsSlideshowDisplayActivity.class);
				intent.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
				startActivity(intent);
				return true;
			}
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
	    
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Opens the place where the current subscription is managed. A pp_purchase goes to the web
	 * account page under the remote tv_login_domain: /sub for lemon_sub, /billing otherwise. Next
	 * come an Amazon device on the Amazon store, then the Amazon store elsewhere, then Play. On TV
	 * most targets become an OK dialog; the Amazon store off an Amazon device opens a web page
	 * even on TV. Failures are only logged.
	 */
	public void manage()
	{
		try
		{
			// Logged before branching, so every call is counted, including the ones that end in a
			// dialog.
			Analytics.logEvent("iap_manage_subscription");
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			if (sharedPref.getBoolean("pp_purchase", false)) {
				if (sharedPref.getBoolean("lemon_sub", false)) {
					if (SDKHelper.isTV(this)) {
						Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.lemon_tv_manage_subscription);
						return;
					} else {
						SharedConstants.openUrlWithPreferredBrowser(this, RemoteConfig.string("tv_login_domain") + "/sub");
					}
				} else {
					if (SDKHelper.isTV(this)) {
						Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.pp_tv_manage_subscription);
						return;
					} else {
						SharedConstants.openUrlWithPreferredBrowser(this, RemoteConfig.string("tv_login_domain") + "/billing");
					}
				}
			} else if (Constants.AMAZON_DEVICE && Constants.AMAZON_STORE)
			{
				if (SDKHelper.isTV(this)) {
					Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.amazon_tv_manage_subscription);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions"));
					startActivity(intent);
				}
			}
			else if (Constants.AMAZON_STORE)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions"));
				startActivity(intent);
			}
			else
			{
				if (SDKHelper.isTV(this)) {
					Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.android_tv_manage_subscription);
				} else {
					SharedConstants.openUrlWithPreferredBrowser(this, "https://play.google.com/store/account/subscriptions?package=com.bravazo.flickfolio");
				}
			}
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The lock row is already checked when its click starts PIN setup. A cancelled or failed
		// setup unchecks it and disables the app lock, so the toggle does not stay on without a
		// PIN.
		if (requestCode == LOCK_REQUEST && resultCode != RESULT_OK)
		{
			((TwoStatePreference) findPreference("lock")).setChecked(false);
			LockManager.getInstance().disableAppLock();
		}
		// A refresh from any child is relayed whatever its request code. setResult keeps only the
		// latest value, so a later light refresh replaces an earlier full one.
		if (resultCode == Constants.RESULT_REFRESH)
		{
			setResult(Constants.RESULT_REFRESH);
		}
		else if (resultCode == Constants.RESULT_LIGHT_REFRESH)
		{
			setResult(Constants.RESULT_LIGHT_REFRESH);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar back arrow enabled in onCreate closes the screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Only while the lock preference is on, the app lock's last-active time is stamped as the
		// screen leaves the foreground. The null checks cover a manager with no app lock set up.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("lock", false)) {
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null) {
				lockManager.getAppLock().setLastActiveMillis();
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Padding adds the stored calibrate offset to each side. Example: if scaleToDPI gives 8
		// for 4dp and calibrate is 2, left, right and bottom are 10; on TV the top uses the scaled
		// 8dp plus 2.
		View view = findViewById(R.id.mainLayout);
		if (view != null) {
			int margin = SDKHelper.scaleToDPI(this, 4);
			int calibrate = sharedPreferences.getInt("calibrate", 0);
			int tvOffset = SDKHelper.isTV(this)?SDKHelper.scaleToDPI(this, 8):0;
			view.setPadding(margin + calibrate, tvOffset + calibrate, margin + calibrate, margin + calibrate);
		}
		// The license rows are checked again after super.onResume. Each is null-guarded because
		// onCreate may already have removed it.
		super.onResume();

		PreferenceCategory cat = (PreferenceCategory) findPreference("licenseCategory");
		Preference pref = findPreference("purchase");
		Preference manage = findPreference("manage");
		Preference lifetime = findPreference("lifetime");
		Preference business = findPreference("business");
		Preference current = findPreference("current");
		String bundle = null;
		boolean bundlePurchased = false;
		// When isPixfolio() is true, the bundle is read from stored preferences; otherwise IAP is
		// queried. Only "business" or "standard" counts as a bundle purchase.
		if (SharedConstants.isPixfolio()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			bundle = prefs.getString(IAP.IAP_BUNDLE, null);
			if (bundle != null && (bundle.equals("business") || bundle.equals("standard"))) {
				bundlePurchased = true;
			}
		}
		else {
			bundle = IAP.queryBundlePurchase(this);
			if (bundle != null && (bundle.equals("business") || bundle.equals("standard"))) {
				bundlePurchased = true;
			}
		}

		// onCreate keeps the purchase row only for trial or unentitled users, so finding it
		// alongside a non-trial entitlement means the license changed since then. finish() does
		// not return early, so the removals below still run.
		if ((pref != null) && IAP.isEntitled(this) && !IAP.isTrial(this)) {
			finish();
		}
		if (manage != null) {
			if (!IAP.isSubscription(this)) {
				cat.removePreference(manage);
			}
		}
		// Lifetime is offered only to subscribers without a bundle. Example: a subscriber whose
		// bundle is "standard" loses the row.
		if ((lifetime != null) && (!IAP.isSubscription(this) || bundlePurchased)) {
			cat.removePreference(lifetime);
		}
		// Business is removed for business licenses and for any bundle purchase.
		if ((business != null) && (IAP.isBusiness(this) || bundlePurchased)) {
			cat.removePreference(business);
		}
		if (current != null) {
			// The summary is refreshed on every resume, so a license change made elsewhere shows
			// up here.
			current.setSummary(IAP.getCurrentLicense(this));
		}
	}
}
