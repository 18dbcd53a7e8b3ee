/*
 * Attaches diagnostic context to Firebase Crashlytics reports: a per-install user ID kept in
 * default shared preferences, plus custom keys built from preferences, build and locale data,
 * store channel and purchase state. start is the entry point. It creates or reuses the ID stored
 * under "crashlyticsUserId", records device, locale and store keys, then calls
 * recomputeProperties, which ends by calling recomputeIAP. Those two can be called again later to
 * refresh keys after settings change. supportCode and dialogSupportCode read back the same stored
 * ID so it can be shown to the user, and start and recomputeProperties swallow every Throwable so
 * reporting problems never reach their callers.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CommonUtils

import java.util.Locale
import java.util.concurrent.TimeUnit

class CrashlyticUtils {
    companion object {
        // Characters for generated support IDs; I, L and O are left out as easily confused
        const val letters = "ABCDEFGHJKMNPQRSTUVWXYZ0123456789"
        /**
         * The tag argument is used only when a new ID has to be generated, and it is then passed
         * straight to generateID.
         */
        @JvmStatic
        fun start(context: Context, tag: String) {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                var id = prefs.getString("crashlyticsUserId", null)
                // A new ID is made when none is stored, or when the SharedConstants flavour check
                // is true and the stored ID is shorter than 6 characters. A stored 5-character ID
                // is replaced in that case, while the 9-character dashed form from generateID is
                // kept.
                if (id == null || SharedConstants.isPixfolio() && id!!.length < 6) {
                    id = generateID(tag)
                    // apply writes to disk in the background, but the in-memory preferences update
                    // at once, so a supportCode call right after start already sees the new ID.
                    prefs.edit().putString("crashlyticsUserId", id)
                        .apply()
                }
                // id cannot be null here, because it was either read from preferences or just
                // generated, so the !! assertion holds.
                FirebaseCrashlytics.getInstance().setUserId(id!!)
                FirebaseCrashlytics.getInstance()
                    .setCustomKey("uses", prefs.getInt("usecount", 0))
                FirebaseCrashlytics.getInstance().setCustomKey("device", Build.DEVICE)
                FirebaseCrashlytics.getInstance().setCustomKey("device_model", Build.MODEL)
                // The storage key is only set when the cache option is on, so a report without it
                // means that option was off.
                if (prefs.getBoolean("photo_storage_cache", false)) FirebaseCrashlytics.getInstance()
                    .setCustomKey("storage", "cache")
                // Joins the language and country codes of the default locale, e.g. "en" and "US"
                // give "en-US". A locale with no country gives a trailing dash such as "en-".
                FirebaseCrashlytics.getInstance().setCustomKey(
                    "locale",
                    Locale.getDefault().language + "-" + Locale.getDefault().country
                )
                // Only one "store" value is recorded. Both branches run the root check inside
                // their own try, so a failure there is logged and the rest of start still runs.
                if (SharedConstants.AMAZON_STORE) {
                    FirebaseCrashlytics.getInstance().setCustomKey("store", "amazon")
                    try {
                        SharedConstants.ROOTED = CommonUtils.isRooted()
                    } catch (ex: Throwable) {
                        Logger.log(ex)
                    }
                } else {
                    // The SIDELOAD flag is set on SharedConstants as well as in the report, so
                    // other code can read the result of this check without repeating it.
                    if (GooglePlay.isSlideload(context)) {
                        FirebaseCrashlytics.getInstance().setCustomKey("store", "sideload")
                        SharedConstants.SIDELOAD = true
                    } else FirebaseCrashlytics.getInstance().setCustomKey("store", "google")
                    try {
                        // In this branch the root check shares a try with the Play services query,
                        // so if isRooted throws, store_status is not recorded.
                        SharedConstants.ROOTED = CommonUtils.isRooted()
                        val gpi = GoogleApiAvailability.getInstance()
                        // isGooglePlayServicesAvailable returns a ConnectionResult status code.
                        // Wrapping it in ConnectionResult gives its message text, and both are
                        // stored together as "<code> <message>".
                        val status = gpi.isGooglePlayServicesAvailable(context)
                        val error = ConnectionResult(status).errorMessage
                        FirebaseCrashlytics.getInstance().setCustomKey(
                            "store_status",
                            status.toString() + " " + error
                        )
                    } catch (ex: Throwable) {
                        Logger.log(ex)
                    }
                }
                // Runs last so one start call also records all setting-derived keys. It has its
                // own catch, so its failures do not affect the keys already set above.
                recomputeProperties(context)
            } catch (ignored: Throwable) {
            }
        }

        @JvmStatic
        fun recomputeProperties(context: Context) {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // The value is read a second time for the key. The !! assertion holds because the
                // first read was just checked for null, so the "" default is never used.
                if (prefs.getString("startingLocation", null) != null) FirebaseCrashlytics.getInstance()
                    .setCustomKey(
                        "startingLocation",
                        prefs.getString("startingLocation", "")!!
                    )
                if (prefs.getBoolean("receipt_in_use", false)) FirebaseCrashlytics.getInstance()
                    .setCustomKey(
                        "receipt_in_use",
                        prefs.getBoolean("receipt_in_use", false)
                    )
                if (prefs.getBoolean("invalid_grant", false)) FirebaseCrashlytics.getInstance()
                    .setCustomKey(
                        "invalid_grant",
                        prefs.getBoolean("invalid_grant", false)
                    )
                // rotatetv is stored as a string, and "0" is treated as no rotation. Only other
                // values are recorded, under the key "rotate".
                if (prefs.getString("rotatetv", "0") != "0") FirebaseCrashlytics.getInstance()
                    .setCustomKey(
                        "rotate",
                        prefs.getString("rotatetv", "0")!!
                    )
                if (prefs.getBoolean("decoder_failed", false)) FirebaseCrashlytics.getInstance()
                    .setCustomKey(
                        "decoder_failed",
                        prefs.getBoolean("decoder_failed", false)
                    )
                // Reports the JVM heap limit in bytes, as a Long, from Runtime.maxMemory.
                FirebaseCrashlytics.getInstance().setCustomKey("max heap", Runtime.getRuntime().maxMemory())
                // getString returns String?, and toString() converts it to the non-null String
                // that setCustomKey requires. Each default matches the value used when the
                // preference is missing.
                FirebaseCrashlytics.getInstance().setCustomKey("s_displayTime", prefs.getString("slideshowInterval", "10").toString())
                FirebaseCrashlytics.getInstance().setCustomKey("s_animation", prefs.getString("slideshowAnimation", "normalfade").toString())
                FirebaseCrashlytics.getInstance().setCustomKey("s_background", prefs.getString("slideBackground", "black").toString())
                FirebaseCrashlytics.getInstance().setCustomKey("s_speed", prefs.getString("slideshowAnimationSpeed", "100").toString())
                FirebaseCrashlytics.getInstance().setCustomKey("w_country", prefs.getString("weatherCountry", "").toString())
                FirebaseCrashlytics.getInstance().setCustomKey("s_update", prefs.getBoolean("slideshowAutoRefresh", false))
                // The "unknown" default covers a missing preference, so the !! assertion only
                // matters if a null was stored explicitly.
                FirebaseCrashlytics.getInstance().setCustomKey("u_job", prefs.getString(UserJobs.PREFERENCE, "unknown")!!)
                FirebaseCrashlytics.getInstance().setCustomKey("can_show_maps", MapUtils.canShowMaps(context))
                FirebaseCrashlytics.getInstance().setCustomKey("w_provider", prefs.getString("weatherProvider", "openweather").toString())
                // slideshowMap defaults to true, so this key appears unless the user turned the
                // map off.
                if (prefs.getBoolean("slideshowMap", true)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMap", true)
                // Inverted test: s_repeat=false is recorded only when slideshow repeat has been
                // disabled.
                if (!prefs.getBoolean("slideshowRepeat", true)) FirebaseCrashlytics.getInstance().setCustomKey("s_repeat", false)
                if (prefs.getBoolean("slideshowRandom", false)) FirebaseCrashlytics.getInstance().setCustomKey("s_random", prefs.getBoolean("slideshowRandom", false))
                if (!prefs.getBoolean("randomizeMultiSlideshow", true)) FirebaseCrashlytics.getInstance().setCustomKey("s_randomMulti", prefs.getBoolean("randomizeMultiSlideshow", true))
                if (!prefs.getBoolean("slideshowVideos", true)) FirebaseCrashlytics.getInstance().setCustomKey("s_videos", prefs.getBoolean("slideshowVideos", true))
                FirebaseCrashlytics.getInstance().setCustomKey("s_mute", prefs.getBoolean("slideshowMuteVideos", false))
                if (prefs.getBoolean("slideshowStart", false)) FirebaseCrashlytics.getInstance().setCustomKey("s_start", prefs.getBoolean("slideshowStart", false))
                if (prefs.getBoolean("slideshowRepeatVideos", false)) FirebaseCrashlytics.getInstance().setCustomKey("s_repeat", prefs.getBoolean("slideshowRepeatVideos", false))
                if (prefs.getBoolean("slideshowCombineSources", false)) FirebaseCrashlytics.getInstance().setCustomKey("s_combine", prefs.getBoolean("slideshowCombineSources", false))
                if (MusicUtils.isMusicEnabled(context)) FirebaseCrashlytics.getInstance().setCustomKey("s_music", true)
                if (prefs.getBoolean("slideshowClock", false)) FirebaseCrashlytics.getInstance().setCustomKey("s_clock", prefs.getBoolean("slideshowClock", false))
                if (prefs.getBoolean("weatherForecast", false)) FirebaseCrashlytics.getInstance().setCustomKey("s_weather", prefs.getBoolean("weatherForecast", false))
                if (prefs.getBoolean("overscan", false)) FirebaseCrashlytics.getInstance().setCustomKey("display_fill", prefs.getBoolean("overscan", false))
                if (prefs.getBoolean("maxBrightness", false)) FirebaseCrashlytics.getInstance().setCustomKey("display_brightness", prefs.getBoolean("maxBrightness", false))
                if (prefs.getBoolean("pin", false)) FirebaseCrashlytics.getInstance().setCustomKey("display_pin", prefs.getBoolean("pin", false))
                // picker_group is recorded only when it is nonzero, since 0 is both the default
                // and the unset value.
                if (prefs.getInt("picker_group", 0) != 0) FirebaseCrashlytics.getInstance().setCustomKey("picker_group", prefs.getInt("picker_group", 0))
                if (prefs.getBoolean("readonly", false)) FirebaseCrashlytics.getInstance().setCustomKey("display_readonly", prefs.getBoolean("readonly", false))
                if (prefs.getBoolean("show_dot_files", false)) FirebaseCrashlytics.getInstance().setCustomKey("display_dotfiles", prefs.getBoolean("show_dot_files", false))
                if (prefs.getBoolean("showFilter", false)) FirebaseCrashlytics.getInstance().setCustomKey("display_filter", prefs.getBoolean("showFilter", false))
                if (prefs.getBoolean("usevlc", false)) FirebaseCrashlytics.getInstance().setCustomKey("display_vlc", prefs.getBoolean("usevlc", false))
                if (prefs.getBoolean("synchronize", false)) FirebaseCrashlytics.getInstance().setCustomKey("offline", prefs.getBoolean("synchronize", false))
                if (prefs.getBoolean("synchronizeVideos", false)) FirebaseCrashlytics.getInstance().setCustomKey("offline_videos", prefs.getBoolean("synchronizeVideos", false))
                if (prefs.getBoolean("autoupload", false)) FirebaseCrashlytics.getInstance().setCustomKey("backup", prefs.getBoolean("autoupload", false))
                if (prefs.getBoolean("autouploadvideos", false)) FirebaseCrashlytics.getInstance().setCustomKey("backup_videos", prefs.getBoolean("autouploadvideos", false))
                if (prefs.getBoolean("autouploadInstantly", false)) FirebaseCrashlytics.getInstance().setCustomKey("backup_instant", prefs.getBoolean("autouploadInstantly", false))
                if (prefs.getBoolean("force_textureview", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_textureview", prefs.getBoolean("force_textureview", false))
                if (prefs.getBoolean("decoder_fallback", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_decoder", prefs.getBoolean("decoder_fallback", false))
                if (prefs.getBoolean("slideshowScreenOn", false)) FirebaseCrashlytics.getInstance().setCustomKey("screenOn", prefs.getBoolean("slideshowScreenOn", false))
                if (prefs.getBoolean("use_hls", false)) FirebaseCrashlytics.getInstance().setCustomKey("use_hls", prefs.getBoolean("use_hls", false))
                if (prefs.getBoolean("decoder_fallback", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_decoder", prefs.getBoolean("decoder_fallback", false))
                FirebaseCrashlytics.getInstance().setCustomKey("f_accelerate", prefs.getBoolean("videoSurfaceView", false))
                // The per-format VLC keys are checked only while allowVLC is on, so format toggles
                // left set while VLC is disabled do not appear in reports.
                if (prefs.getBoolean("allowVLC", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("f_vlc", prefs.getBoolean("allowVLC", false))
                    if (prefs.getBoolean("vlcAVI", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_avi", prefs.getBoolean("vlcAVI", false))
                    if (prefs.getBoolean("vlcFLV", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_flv", prefs.getBoolean("vlcFLV", false))
                    if (prefs.getBoolean("vlcM4V", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_m4v", prefs.getBoolean("vlcM4V", false))
                    if (prefs.getBoolean("vlcMKV", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_mkv", prefs.getBoolean("vlcMKV", false))
                    if (prefs.getBoolean("vlcMPG", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_mpg", prefs.getBoolean("vlcMPG", false))
                    if (prefs.getBoolean("vlcMPEG", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_mpeg", prefs.getBoolean("vlcMPEG", false))
                    if (prefs.getBoolean("vlcWEBM", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_webm", prefs.getBoolean("vlcWEBM", false))
                    if (prefs.getBoolean("vlcMOV", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_mov", prefs.getBoolean("vlcMOV", false))
                    if (prefs.getBoolean("vlcMP4", false)) FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_mp4", prefs.getBoolean("vlcMP4", false))
                }
                // The preference key name is computed by LocalTabHelper for the service tab type.
                // The -1 default stands for "never set", and only a stored 0 is labelled "name".
                if (prefs.getInt(
                        LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.TYPE_SERVICE),
                        -1
                    ) == 0
                ) FirebaseCrashlytics.getInstance().setCustomKey("sort_albums", "name")
                if (prefs.getInt(
                        LocalTabHelper.sortThumbnailsVariable(
                            context,
                            LocalTabHelper.TYPE_SERVICE
                        ), -1
                    ) == 0
                ) FirebaseCrashlytics.getInstance().setCustomKey("sort_thumbnails", "name")
                if (prefs.getBoolean("slideshowMetaTitle", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaTitle", true)
                if (prefs.getBoolean("slideshowMetaDescription", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaDescription", true)
                if (prefs.getBoolean("slideshowMetaLocation", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaLocation", true)
                if (prefs.getBoolean("slideshowMetaTags", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaTags", true)
                if (prefs.getBoolean("slideshowMetaCamera", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaCamera", true)
                if (prefs.getBoolean("slideshowMetaLens", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaLens", true)
                if (prefs.getBoolean("slideshowMetaISOCombined", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaISOCombined", true)
                if (prefs.getBoolean("slideshowMetaDateTaken", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaDateTaken", true)
                if (prefs.getBoolean("slideshowMetaTimeTaken", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaTimeTaken", true)
                if (prefs.getBoolean("slideshowMetaCopyright", false)) FirebaseCrashlytics.getInstance().setCustomKey("slideshowMetaCopyright", true)
                // A negative or missing dlnaType (default -1) means no DLNA device is recorded.
                // When one is recorded, a missing model is reported as an empty string.
                if (prefs.getInt("dlnaType", -1) >= 0) {
                    FirebaseCrashlytics.getInstance().setCustomKey(
                        "dlna.type",
                        prefs.getInt("dlnaType", -1)
                    )
                    FirebaseCrashlytics.getInstance().setCustomKey(
                        "dlna.model",
                        prefs.getString("dlna_model", null) ?: ""
                    )
                }
                // Records the display size reported by SystemUtils, e.g. widthPixels 1920 and
                // heightPixels 1080 give "1920x1080".
                val metrics = SystemUtils.metrics(context)
                FirebaseCrashlytics.getInstance().setCustomKey(
                    "screen",
                    "" + metrics.widthPixels + "x" + metrics.heightPixels
                )
                // Called inside this try, so exceptions thrown by the IAP checks are swallowed
                // here.
                recomputeIAP(context)
                // The minutes are not zero-padded. A 22:00 to 7:00 window is written as "Sleep
                // from 22:0 to 7:0", and the defaults give 0:0 to 7:0.
                if (prefs.getBoolean("sleep", false)) {
                    val sleepStartHour = prefs.getInt("sleepStartHour", 0)
                    val sleepStartMinute =
                        prefs.getInt("sleepStartMinute", 0)
                    val sleepEndHour = prefs.getInt("sleepEndHour", 7)
                    val sleepEndMinute = prefs.getInt("sleepEndMinute", 0)
                    FirebaseCrashlytics.getInstance().setCustomKey(
                        "s_sleep",
                        "Sleep from $sleepStartHour:$sleepStartMinute to $sleepEndHour:$sleepEndMinute"
                    )
                }
            } catch (ignored: Throwable) {
            }
        }

        @JvmStatic
        fun recomputeIAP(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val registeredUser = prefs.getString(IAP.IAP_REGISTERED_USER, null)
            if (registeredUser != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("iap_registered", registeredUser)
                val subscription = prefs.getString(IAP.IAP_ACTIVE_SUBSCRIPTION, null)
                if (subscription != null) FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", subscription)
                else if (IAP.isBusiness(context)) FirebaseCrashlytics.getInstance()
                    .setCustomKey("iap_plan", "business")
                else if (IAP.isLimitedBusiness(context)) FirebaseCrashlytics.getInstance()
                    .setCustomKey("iap_plan", "limited_business")
                else if (IAP.isLegacy(context)) FirebaseCrashlytics.getInstance()
                    .setCustomKey("iap_plan", "legacy")
                else if (IAP.isLifetime(context)) FirebaseCrashlytics.getInstance()
                    .setCustomKey("iap_plan", "lifetime")
                else if (IAP.isTrial(context)) {
                    // toDays truncates, and the +1 counts a partly used day as a full one. For
                    // example, 36 hours left gives 1 + 1 = "trial: 2", and under a day left gives
                    // "trial: 1".
                    val days = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(context)) + 1
                    FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", "trial: $days")
                }
            }
        }

        @JvmStatic
        fun generateID(tag: String): String {
            val id = StringBuffer()
            if (SharedConstants.isNFolio()) {
                id.append(letters.random())
                id.append(letters.random())
                id.append(letters.random())
                id.append(letters.random())
                id.append("-")
                id.append(letters.random())
                id.append(letters.random())
                id.append(letters.random())
                id.append(letters.random())
            } else {
                id.append(tag.uppercase())
                id.append(letters.random())
                id.append(letters.random())
                id.append(letters.random())
                id.append(letters.random())
                // The last character marks the store channel chosen by
                // SharedConstants.AMAZON_STORE: "A" when it is set and "G" otherwise.
                if (SharedConstants.AMAZON_STORE) id.append("A") else id.append("G")
            }
            return id.toString()
        }

        @JvmStatic
        fun supportCode(context: Context): String {
            // Returns the same ID that start sent to Crashlytics, or an empty string before start
            // has stored one.
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("crashlyticsUserId", null) ?: ""
        }

        @JvmStatic
        fun dialogSupportCode(context: Context): String {
            val code = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("crashlyticsUserId", null)
            // The ID is formatted into the dialog_support_code string resource as its argument and
            // prefixed with two newlines so it can be appended to an existing dialog message. With
            // no stored ID the result is an empty string, so appending it changes nothing.
            return if (code != null) "\n\n" + context.resources.getString(
                R.string.dialog_support_code,
                code
            ) else ""
        }
    }
}
