/*
 * Sets up process-wide state at startup and keeps the display locale in step with the English-only
 * setting. onCreate publishes the instance through the static fields. It then starts analytics,
 * remote config, purchases and screen metrics, adjusts stored preferences, applies the locale and
 * the app lock, and schedules background sync. refreshLocale and onConfigurationChanged share
 * oldLocale, which holds the locale in force before English was forced so it can be restored once
 * the setting is cleared. onTrimMemory frees blur, prefetch and bitmap caches when memory runs
 * low.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.Locale;

public class Application extends MultiDexApplication implements androidx.work.Configuration.Provider
{
	/**
	 * Both are set to this instance in onCreate and are null before it runs.
	 */
	public static Application sApplication = null;
	public static Application sInstance = null;
	public static Object sRenderScriptLock = new Object();
	/**
	 * Locale most recently forced by refreshLocale.
	 */
	private Locale locale = null;
	/**
	 * Locale in force before English was forced; null when there is nothing to restore.
	 */
	private Locale oldLocale = null;
	public RenderScript mRenderScript = null;

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		final Configuration config = new Configuration(configuration);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Application.this);
		// English is forced when the English setting is on, or on the Amazon store build while
		// introDialog is still true; the check against the incoming locale avoids reapplying it.
		// Otherwise a saved oldLocale is restored once and then cleared.
		if (((Constants.AMAZON_STORE && settings.getBoolean("introDialog", true)) || settings.getBoolean("english", false))
				&& !configuration.locale.equals(Locale.ENGLISH))
		{
			config.locale = Locale.ENGLISH;
			Locale.setDefault(config.locale);
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		else if (oldLocale != null)
		{
			config.locale = oldLocale;
			Locale.setDefault(configuration.locale);
			oldLocale = null;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	public void onCreate()
	{
		super.onCreate();
		sApplication = this;
		sInstance = this;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Application.this);
        // Unless record_trial_actions is set, the alternate Flickr credentials replace the default
        // ones before anything below reads them.
        if (!settings.getBoolean("record_trial_actions", false))
		{
			Constants.FLICKR_APIKEY = Constants.FLICKR_ALTAPIKEY;
			Constants.FLICKR_SECRET = Constants.FLICKR_ALTSECRET;
		}
		SharedConstants.APPLICATION_CONTEXT = getApplicationContext();
		SDKHelper.initPhotoStorageLocation(getApplicationContext());

		CrashlyticUtils.start(this, "F");

        Analytics.init(getApplicationContext(), SystemUtils.de("b64:VTYufkQ2ViIxWikjeSQyPiUgJGA="));
        SelectAlbumActivity.checkLogging(getApplicationContext());
		RemoteConfig.remoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);
		// These Constants change only after the fetch completes, and keep their earlier values
		// until then. tv_reserve_free_space is multiplied by 0x100000 (1,048,576), so a value of
		// 50 becomes 52,428,800, megabytes to bytes.
		RemoteConfig.remoteConfig().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
		{
			@Override
			public void onComplete(Task<Boolean> task)
			{
				Bravazo.log("Remote config onComplete");
				Constants.MAX_ALBUM_SIZE = (int)RemoteConfig.number("max_album_size");
				Constants.RESTRICT_TO_K_SIZE = RemoteConfig.bool("restrict_to_k_size");
				Constants.TV_RESERVE_FREE_SPACE = RemoteConfig.number("tv_reserve_free_space") * 0x100000L;
			}
		});

		if (Constants.AMAZON_STORE)
			IAP.init(getApplicationContext(), SystemUtils.de("b64:AB0TQCwnBhw6HggwRSEEDRchGVk3DwsJDwwmKEQtFxU="), true);
		else
			IAP.init(getApplicationContext(), SystemUtils.de("b64:Bh8GSSwqLSM2IxgMTwkGFjsdOGwpIycVLSQgFVYgLy0="), false);
		IAP.registerExisting(getApplicationContext());
		ExoUtils.initPool(getApplicationContext());

		Bravazo.log("Application started");
		try
		{
			// Screen size is read once here; a failure is logged and leaves the SharedConstants
			// values as they were.
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics display = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(display);

			SharedConstants.SCREEN_WIDTH  = display.widthPixels;
			SharedConstants.SCREEN_HEIGHT = display.heightPixels;
		}
		catch (Throwable t) {Bravazo.log("", t);}

		if (Constants.AMAZON_DEVICE)
		{

			// On Amazon devices the dream service is started again when its last launch was less
			// than daydream_restart milliseconds ago. Example: a launch 30,000 ms ago with a limit
			// of 60,000 restarts it.
			long lastLaunch = settings.getLong("dream_launch", 0);
			long diff = System.currentTimeMillis() - lastLaunch;
			if (diff < RemoteConfig.number("daydream_restart"))
			{
				DreamService service = new DreamService();
				service.mRestart = true;
				service.onDreamingStarted();
			}
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("enable_local_photos", true);
		SDKHelper.commit(editor);

        refreshLocale();

        // With the lock enabled, LAST_ACTIVE_MILLIS is reset to 0 on each start.
        if (settings.getBoolean("lock", false))
		{
			enableLock(getBaseContext());
            SharedPreferences.Editor editor2 = settings.edit();
            editor2.putLong("LAST_ACTIVE_MILLIS", 0);
            SDKHelper.commit(editor2);
		}

		if (SDKHelper.isTV(this))
		{
			// TV installs get theme "20" only when no theme is stored yet, so a theme already
			// saved is kept.
			if (settings.getString("theme", null) == null)
			{
				SharedPreferences.Editor theme = settings.edit();
				theme.putString("theme", "20");
				SDKHelper.commit(theme);
			}
		}

        // On Android 10 and later, a user who already has autoupload on gets autouploadtime set to
        // now; initAutoUpload makes this happen only once, not on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        	if (!settings.getBoolean("initAutoUpload", false))
        		if (settings.getBoolean("autoupload", false))
				{
					SharedPreferences.Editor theme = settings.edit();
					theme.putLong("autouploadtime", System.currentTimeMillis());
					theme.putBoolean("initAutoUpload", true);
					SDKHelper.commit(theme);
				}
		// SyncWorker is scheduled only on Android 7.0 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			SyncWorker.schedule(getBaseContext());
		}
		Bravazo.log("Exiting onCreate...");
	}
	// WorkManager starts on demand with this (the manifest declares no androidx.startup provider).
	@Override
	public androidx.work.Configuration getWorkManagerConfiguration()
	{
		return new androidx.work.Configuration.Builder().build();
	}

	/**
	 * Turns on the PIN lock with a one-minute timeout (1*60*1000 = 60,000 ms) that only counts
	 * time spent in the background.
	 */
	public static void enableLock(Context context)
	{
		LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(context, SnapAppLockActivity.class);
		lockManager.getAppLock().setTimeout(1*60*1000);
		lockManager.getAppLock().setOnlyBackgroundTimeout(true);
		lockManager.getAppLock().setLogoId(R.drawable.icon);
	}

	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Runs at TRIM_MEMORY_RUNNING_LOW and every higher level; each cleanup has its own try so
		// one failure does not skip the rest.
		if (level >= TRIM_MEMORY_RUNNING_LOW)
		{
			try
			{
				BitmapUtils.cancelPendingBlurs();
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}

			try
			{
				Prefetcher.cancelAll();
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}

			try
			{
				Bravazo.clearAlbumBitmapCache();
				Bravazo.m_bitmaps.trimMemory();
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}
		}
	}

	/**
	 * When the setting is on, forces English and saves the previous default locale only the first
	 * time, so repeated calls keep the real original. When it is off, restores that saved locale
	 * once and clears it. Nothing changes if English is already active or nothing was saved.
	 */
	public void refreshLocale()
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Application.this);
		Configuration config = new Configuration(this.getBaseContext().getResources().getConfiguration());

		if (settings.getBoolean("english", false))
		{
			if (!config.locale.equals(Locale.ENGLISH))
			{
				if (oldLocale == null)
				{
					oldLocale = Locale.getDefault();
				}
				locale = Locale.ENGLISH;
				Locale.setDefault(locale);
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			}

		}
		else
		{
			if (oldLocale != null)
			{
				Locale.setDefault(oldLocale);
				config.locale = oldLocale;
				oldLocale = null;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			}
		}
	}
}
