/*
 * Resets the app's default shared preferences to built-in defaults in one editor transaction. Keys
 * that isProtectedPreference matches are left untouched. restore first queues removals for a fixed
 * key list and for every stored key that isDynamicSetting selects. It then queues fixed boolean,
 * int and string defaults, some chosen by device type, SDK level, locale and app variant. Puts
 * come after removals, so a default for a key that was also removed wins, because the editor keeps
 * only the last pending change per key. After a successful commit it clears local album caches and
 * reloads the default weather location.
 */
package com.bravazo.sharedlibrary.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import java.util.Locale;
import java.util.Map;

public final class DefaultSettings {
	public static final String PREFERENCE_KEY = "restoreDefaultSettings";

	/**
	 * Keys deleted with no default written back, so readers fall back to their own defaults;
	 * slideshowCustomText is also put as an empty string later, and that later put is what remains
	 * after commit.
	 */
	private static final String[] REMOVE_ONLY_KEYS = {
			"active_storage",
			"autouploadalbum",
			"autouploadalbumPath",
			"autouploadalbumTitle",
			"autouploadalbumRemoteId",
			"autouploadtime",
			"dreamalbum",
			"dreamalbumtitle",
			"lastCurrent",
			"lastCurrentConditions",
			"lastWeather",
			"musicId",
			"musicLocalFolders",
			"musicLocation",
			"musicRemoteId",
			"musicTitle",
			"musicUris",
			"overscan",
			"slideshowCustomText",
			"storageLocation",
			"uploadLocation"
	};

	/**
	 * Written as true in every variant, after the removal passes, so any of these that the dynamic
	 * rules removed (e.g. albumFilter as an "a"-prefixed boolean) come back as true.
	 */
	private static final String[] TRUE_KEYS = {
			"allowChromecastButton",
			"albumFilter",
			"albumThumbnails",
			"enableWidgets",
			"folderThumbnail",
			"hideAlbums",
			"localThumbnails",
			"musicRandom",
			"networkAlwaysList",
			"dlnaAlwaysList",
			"randomizeMultiSlideshow",
			"showZoomPosition",
			"slideshowAutoRefresh",
			"slideshowRepeat",
			"slideshowScreenOn",
			"swipeToRefresh",
			"use_transparency",
			"videoSwipeGestures",
			"videoUsePhotoBackground",
			"videoWidgets",
			"vlcWMV",
			"wifi"
	};

	/**
	 * Written as false before putAppDefaults runs, so some variants later overwrite
	 * decoder_fallback and force_surfaceview here.
	 */
	private static final String[] FALSE_KEYS = {
			"allowVLC",
			"allow_slideshow_refresh",
			"alwaysList",
			"alwaysShowCaptions",
			"autoupload",
			"autouploadInstantly",
			"autouploadvideos",
			"businessOverride",
			"categories",
			"debug_local",
			"debug_xml",
			"decoder_fallback",
			"disable_cache",
			"dlnaThumbnails",
			"dlna_force_transcode_windows",
			"enableDebug",
			"exploreContactPhotos",
			"filenameCaptions",
			"forceAllDrives",
			"forceLandscape",
			"forceLocation",
			"force_surfaceview",
			"force_textureview",
			"localAlwaysList",
			"maxBrightness",
			"networkThumbnails",
			"noSet",
			"parseFilename",
			"recentActivity",
			"scrollToTop",
			"showFilter",
			"showLifetime",
			"show_dng_files",
			"show_dot_files",
			"show_network_tab",
			"show_all_local_storage",
			"sleep",
			"slideshowAlbumTitle",
			"slideshowCaptions",
			"slideshowCaptions2",
			"slideshowClock",
			"slideshowCombineSources",
			"slideshowDate",
			"slideshowDateTaken",
			"slideshowDateUpdated",
			"slideshowDescription",
			"slideshowFilename",
			"slideshowHideExtension",
			"slideshowInfoClock",
			"slideshowMap",
			"slideshowMetaCamera",
			"slideshowMetaCopyright",
			"slideshowMetaDateTaken",
			"slideshowMetaDescription",
			"slideshowMetaISOCombined",
			"slideshowMetaLens",
			"slideshowMetaLocation",
			"slideshowMetaTags",
			"slideshowMetaTimeTaken",
			"slideshowMetaTitle",
			"slideshowMusic",
			"slideshowMusicPause",
			"slideshowMuteVideos",
			"slideshowOverscan",
			"slideshowRandom",
			"slideshowRepeatVideos",
			"slideshowStart",
			"slideshowTextBox",
			"startOnBoot",
			"startOnBootNew",
			"synchronize",
			"synchronizeVideos",
			"tapToStop",
			"thumbnailsOnly",
			"use_hls",
			"usevlc",
			"videoAutoPlay",
			"videoAutoRepeat",
			"vlc3GP",
			"vlcAVI",
			"vlcFLV",
			"vlcM4V",
			"vlcMKV",
			"vlcMOV",
			"vlcMP4",
			"vlcMPEG",
			"vlcMPG",
			"vlcMTS",
			"vlcWEBM",
			"weatherAirQuality",
			"weatherCurrent",
			"weatherCurrentConditions",
			"weatherFeelsLike",
			"weatherForecast",
			"weatherHighAndLow",
			"weatherHumidity",
			"weatherUvIndex",
			"weatherWindSpeed"
	};

	/**
	 * Matched with startsWith against every stored key, so "use_tree_" removes any key beginning
	 * with it; keys such as sortNetworkAlbums are removed here and then re-created by
	 * putSortDefaults.
	 */
	private static final String[] DYNAMIC_PREFIXES = {
			"musicLocation.",
			"oldest_year",
			"reverseSortAlbums",
			"reverseSortCategories2",
			"reverseSortDLNAAlbums",
			"reverseSortDLNAThumbnails",
			"reverseSortImportedThumbnails",
			"reverseSortLocalAlbums",
			"reverseSortLocalThumbnails",
			"reverseSortNetworkAlbums",
			"reverseSortNetworkThumbnails",
			"reverseSortThumbnails",
			"slideshowSelectedAlbums",
			"sortAlbums",
			"sortCategories2",
			"sortDLNAAlbums",
			"sortDLNAThumbnails",
			"sortImportedThumbnails",
			"sortLocalAlbums",
			"sortLocalThumbnails",
			"sortNetworkAlbums",
			"sortNetworkThumbnails",
			"sortThumbnails",
			"ssAlbums",
			"startingLocation",
			"startingLocationLabel",
			"startingRecentYear",
			"startingRemoteId",
			"syncAlbums",
			"syncCategories",
			"syncContacts",
			"syncGroups",
			"syncToggle",
			"use_tree_",
			"use_tree_override"
	};

	/**
	 * Exact names that isProtectedPreference shields from dynamic removal.
	 */
	private static final String[] PROTECTED_EXACT_KEYS = {
			"ACCOUNTS",
			"ALGORITHM",
			"FINGERPRINT_AUTH_ENABLED_PREFERENCE_KEY",
			"LAST_ACTIVE_MILLIS",
			"LOGO_ID_PREFERENCE_KEY",
			"ONLY_BACKGROUND_TIMEOUT_PREFERENCE_KEY",
			"PASSCODE",
			"PASSWORD_SALT_PREFERENCE_KEY",
			"PIN_CHALLENGE_CANCELLED_PREFERENCE_KEY",
			"SHOW_FORGOT_PREFERENCE_KEY",
			"TIMEOUT_MILLIS_PREFERENCE_KEY",
			"active_dlna",
			"active_network",
			"baseUser",
			"biometrics",
			"crashlyticsUserId",
			"currentUser",
			"device_uuid",
			"dlna_connections",
			"force_read_only",
			"lemon_sub",
			"lock",
			"network_connections",
			"o-secret",
			"picker_user",
			"pin",
			"pp_purchase",
			"read_only",
			"readonly",
			"readonlyPassword",
			"receipt_in_use",
			"showedKenBurns",
			"userAccounts",
			"utf8Account",
			"verifier"
	};

	/**
	 * Protected both exactly and with any "_"-suffixed form, e.g. "accessToken" and
	 * "accessToken_2" but not "accessTokenOld".
	 */
	private static final String[] PROTECTED_SESSION_BASES = {
			"2021login",
			"accessToken",
			"business",
			"currentUserName",
			"device_id",
			"expiresAt",
			"googleAuth",
			"istv",
			"keystore_aes",
			"keystore_aes_iv",
			"onedrive_level",
			"refreshToken",
			"sessionExpires",
			"sessionToken",
			"sessiontime",
			"use_keystore"
	};

	/**
	 * Boolean keys starting with "a" that isHiddenAlbumSetting must not treat as per-album flags.
	 */
	private static final String[] NON_ALBUM_A_BOOLEAN_KEYS = {
			"addAccount",
			"allFolders",
			"allowAlwaysList",
			"allowHidden",
			"allowScrollMultiple",
			"allow_extend_trial",
			"allow_extend_trial2",
			"altLogin",
			"altlogin",
			"askAgain",
			"askedReview"
	};

	/**
	 * Holds only static members; the private constructor prevents instances.
	 */
	private DefaultSettings() {
	}

	/**
	 * Returns the result of editor.commit(); on false the cache clearing and weather reload are
	 * skipped.
	 */
	public static boolean restore(Context context) {
		final Context appContext = context.getApplicationContext();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		final SharedPreferences.Editor editor = preferences.edit();
		// Snapshot used both to pick dynamic keys and to look up companion keys; removals go to
		// the editor, not to this map, so the loop below never alters what it iterates.
		final Map<String, ?> all = preferences.getAll();

		for (String key : REMOVE_ONLY_KEYS)
			editor.remove(key);

		// Protected keys are never removed here, even when they match a dynamic prefix or rule,
		// because isDynamicSetting checks protection first.
		for (Map.Entry<String, ?> entry : all.entrySet())
			if (isDynamicSetting(entry.getKey(), entry.getValue(), all))
				editor.remove(entry.getKey());

		putBooleans(editor, TRUE_KEYS, true);
		putBooleans(editor, FALSE_KEYS, false);

		final boolean isTV = SharedConstants.isTV(appContext);
		// API 25 or higher gets "blur" for both slideshow backgrounds; older devices get "black".
		final String blurOrBlack = Build.VERSION.SDK_INT >= 25 ? "blur" : "black";
		final Locale locale = Locale.getDefault();
		// Imperial only when the default locale's country is US and SharedConstants.isEnglish()
		// holds; en-GB, whose country is GB, gives metric.
		final boolean forceImperial = locale != null && "US".equals(locale.getCountry()) && SharedConstants.isEnglish();

		editor.putInt("calibrate", 0);
		// downloadFrequency is 1 for two of the variants and 0 for all others.
		editor.putInt("downloadFrequency", SharedConstants.isFlickFolio() || SharedConstants.isSkyfolio() ? 1 : 0);
		editor.putInt("dreamscope", 0);
		editor.putInt("local_tab", LocalTabHelper.TYPE_SERVICE);
		editor.putInt("overlay", 0);
		editor.putInt("sleepEndHour", 7);
		editor.putInt("sleepEndMinute", 0);
		editor.putInt("sleepStartHour", 0);
		editor.putInt("sleepStartMinute", 0);

		editor.putString("autouploadprivacy", "4");
		editor.putString("cropToFill", "never");
		editor.putString("overlayMargin", "16");
		editor.putString("photo_cache_size", "normal");
		editor.putString("resizeUpload", "0");
		editor.putString("rotatetv", "0");
		editor.putString("slideBackground", blurOrBlack);
		editor.putString("slideshowAnimation", "normalfade");
		editor.putString("slideshowAnimationSpeed", "100");
		editor.putString("slideshowBackground", blurOrBlack);
		editor.putString("slideshowClockLocation", "top-left");
		editor.putString("slideshowCustomText", "");
		editor.putString("slideshowFont", "Default");
		editor.putString("slideshowForecastLocation", "bottom-right");
		editor.putString("slideshowInformationLocation", "bottom-left");
		editor.putString("slideshowInterval", "10");
		editor.putString("slideshowMapLocation", "bottom-left");
		editor.putString("slideshowMapZoom", "0");
		editor.putString("slideshowMusicSource", "none");
		editor.putString("slideshowRefresh", "90000000");
		editor.putString("slideshowTextSize", "48");
		// TV devices get the "normalfade" swipe animation and theme "20"; other devices get
		// "normal" and "0".
		editor.putString("swipeAnimation", isTV ? "normalfade" : "normal");
		editor.putString("theme", isTV ? "20" : "0");
		editor.putString("theme_photos", "20");
		editor.putString("units", forceImperial ? "imperial" : "metric");
		editor.putString("weatherProvider", "openweather");

		// True in every variant except one.
		editor.putBoolean("instantuploadWIFI", !SharedConstants.isSkyfolio());
		editor.putBoolean("slideshowVideos", true);

		// Variant and sort defaults run last so they override the generic values above, such as
		// decoder_fallback and force_surfaceview from FALSE_KEYS.
		putAppDefaults(editor, isTV);
		putSortDefaults(editor);

		// commit writes synchronously and reports success, unlike apply, so the follow-up work
		// below runs only once the new values are stored.
		final boolean committed = editor.commit();

		// Caches are cleared only after a successful commit, so any reload reads the restored
		// values.
		if (committed) {
			LoadLocalAlbums.clearCaches();
			SnapWeatherOperations.loadDefaultLocation(appContext);
		}

		return committed;
	}

	/**
	 * At most one branch runs, checked in order, so a build matching several variant checks gets
	 * only the first. On TV the surface-view flags are written false, elsewhere true.
	 */
	private static void putAppDefaults(SharedPreferences.Editor editor, boolean isTV) {
		if (SharedConstants.isFlickFolio()) {
			editor.putBoolean("decoder_fallback", true);
			editor.putBoolean("exploreContacts", true);
			editor.putBoolean("exploreFavorites", true);
			editor.putBoolean("exploreGroups", true);
			editor.putBoolean("exploreInteresting", true);
			editor.putBoolean("force_surfaceview", !isTV);
			editor.putBoolean("recentPhotoStream", true);
		} else if (SharedConstants.isGFolio() || SharedConstants.isNFolio()) {
			editor.putBoolean("dlna_force_transcode", true);
			editor.putBoolean("dlna_minimal_folders", true);
			editor.putBoolean("videoSurfaceView", !isTV);
		} else if (SharedConstants.isPixfolio()) {
			boolean forceDecoder = false;
			// Any Throwable from the remote config lookup is swallowed, leaving decoder_fallback
			// false.
			try {
				forceDecoder = RemoteConfig.bool("force_decoder");
			} catch (Throwable t) {
			}
			editor.putBoolean("decoder_fallback", forceDecoder);
			editor.putBoolean("force_surfaceview", !isTV);
		} else if (SharedConstants.isSkyfolio() || SharedConstants.isDFolio()) {
			editor.putBoolean("videoSurfaceView", !isTV);
		}
	}

	/**
	 * sortNetworkAlbums is 0 for every variant; the other sort codes depend on the variant and are
	 * stored as given.
	 */
	private static void putSortDefaults(SharedPreferences.Editor editor) {
		editor.putInt("sortNetworkAlbums", 0);
		if (SharedConstants.isFlickFolio()) {
			editor.putInt("sortNetworkThumbnails", 7);
			editor.putInt("sortLocalThumbnails", 1);
		} else if (SharedConstants.isPixfolio()) {
			editor.putInt("sortNetworkThumbnails", 3);
			editor.putInt("sortLocalThumbnails", 1);
		} else if (SharedConstants.isSkyfolio()) {
			editor.putInt("sortNetworkThumbnails", 7);
			editor.putInt("sortLocalThumbnails", 1);
		} else if (SharedConstants.isGFolio() || SharedConstants.isNFolio()) {
			editor.putInt("sortNetworkThumbnails", 4);
			editor.putInt("sortDLNAAlbums", 12);
			editor.putInt("sortDLNAThumbnails", 12);
			editor.putInt("sortLocalThumbnails", 1);
		} else if (SharedConstants.isDFolio()) {
			editor.putInt("sortNetworkThumbnails", 4);
		}

		// When DEFAULT_SORT_BY_NAME is set, four of the variants also get sortAlbums 0 and
		// sortThumbnails 7 or 4, with 7 for only one variant; these puts replace any value set
		// above.
		if (SharedConstants.DEFAULT_SORT_BY_NAME &&
				(SharedConstants.isDFolio() || SharedConstants.isGFolio() ||
						SharedConstants.isNFolio() || SharedConstants.isSkyfolio())) {
			editor.putInt("sortAlbums", 0);
			editor.putInt("sortThumbnails", SharedConstants.isSkyfolio() ? 7 : 4);
		}
	}

	private static void putBooleans(SharedPreferences.Editor editor, String[] keys, boolean value) {
		for (String key : keys)
			editor.putBoolean(key, value);
	}

	/**
	 * Checks protection first, then the prefixes, then value-type rules, then companion-key rules;
	 * the first rule that matches decides, so a protected key is kept even if a later rule would
	 * match.
	 */
	private static boolean isDynamicSetting(String key, Object value, Map<String, ?> all) {
		if (isProtectedPreference(key))
			return false;

		for (String prefix : DYNAMIC_PREFIXES)
			if (key.startsWith(prefix))
				return true;

		return isOfflineAlbumSetting(key, value) ||
				isHiddenAlbumSetting(key, value) ||
				hasSortCompanion(key, all) ||
				hasLocalStartingLocationCompanion(key, all) ||
				hasNetworkStartingLocationCompanion(key, all);
	}

	private static boolean isProtectedPreference(String key) {
		// Any key starting with "iap_" or ending with "oauth2" is protected regardless of the
		// lists.
		if (key.startsWith("iap_") || key.endsWith("oauth2"))
			return true;

		for (String protectedKey : PROTECTED_EXACT_KEYS)
			if (key.equals(protectedKey))
				return true;

		for (String base : PROTECTED_SESSION_BASES)
			if (key.equals(base) || key.startsWith(base + "_"))
				return true;

		return false;
	}

	/**
	 * Any Boolean whose key starts with "sync" counts, except the four named keys; a String stored
	 * under the same kind of key is kept.
	 */
	private static boolean isOfflineAlbumSetting(String key, Object value) {
		return value instanceof Boolean &&
				key.startsWith("sync") &&
				!"syncLocation".equals(key) &&
				!"syncStats".equals(key) &&
				!"synchronize".equals(key) &&
				!"synchronizeVideos".equals(key);
	}

	/**
	 * Any Boolean key starting with lowercase "a" counts unless it is listed in
	 * NON_ALBUM_A_BOOLEAN_KEYS; a Boolean "a123" is removed, a String "a123" is kept.
	 */
	private static boolean isHiddenAlbumSetting(String key, Object value) {
		if (!(value instanceof Boolean) || !key.startsWith("a"))
			return false;

		for (String nonAlbumKey : NON_ALBUM_A_BOOLEAN_KEYS)
			if (key.equals(nonAlbumKey))
				return false;

		return true;
	}

	/**
	 * Removes a ".sort"/".sort.reverse" pair only when both exist: "x.sort.reverse" minus
	 * ".reverse" gives "x.sort", so with both stored each matches, while a lone "x.sort" is kept.
	 */
	private static boolean hasSortCompanion(String key, Map<String, ?> all) {
		if (key.endsWith(".sort.reverse"))
			return all.containsKey(key.substring(0, key.length() - ".reverse".length()));

		return key.endsWith(".sort") && all.containsKey(key + ".reverse");
	}

	/**
	 * All three suffix forms share the base "x_local_starting_location". The title or path key is
	 * removed when the location key exists, and the location key is removed when either of them
	 * exists.
	 */
	private static boolean hasLocalStartingLocationCompanion(String key, Map<String, ?> all) {
		if (key.endsWith("_local_starting_location_title"))
			return all.containsKey(replaceSuffix(key, "_local_starting_location_title", "_local_starting_location"));

		if (key.endsWith("_local_starting_path"))
			return all.containsKey(replaceSuffix(key, "_local_starting_path", "_local_starting_location"));

		return key.endsWith("_local_starting_location") &&
				(all.containsKey(key + "_title") ||
						all.containsKey(replaceSuffix(key, "_local_starting_location", "_local_starting_path")));
	}

	/**
	 * Same pairing for "x_starting_location" and "x_starting_location_title"; local title keys
	 * also end in "_starting_location_title", so they can match here too.
	 */
	private static boolean hasNetworkStartingLocationCompanion(String key, Map<String, ?> all) {
		if (key.endsWith("_starting_location_title"))
			return all.containsKey(replaceSuffix(key, "_starting_location_title", "_starting_location"));

		return key.endsWith("_starting_location") && all.containsKey(key + "_title");
	}

	/**
	 * Requires key to end with oldSuffix, which every caller checks first;
	 * ("p_local_starting_path", "_local_starting_path", "_local_starting_location") gives
	 * "p_local_starting_location".
	 */
	private static String replaceSuffix(String key, String oldSuffix, String newSuffix) {
		return key.substring(0, key.length() - oldSuffix.length()) + newSuffix;
	}
}
