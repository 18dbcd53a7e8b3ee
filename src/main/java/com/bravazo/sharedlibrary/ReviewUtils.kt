package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager

import java.util.Locale

/**
 * When to ask for a store review. Good moments (a photo's info, an album's thumbnails, a finished
 * video or slideshow, the settings) add a point to "reviewScore"; a playback error takes the score
 * back to 0. Once the score reaches Remote Config's review_score, the app has been opened
 * review_min_uses times and review_interval months have passed since the last ask, the user is
 * asked: on TV with a QR code screen, elsewhere on the store's page.
 */
class ReviewUtils {
    companion object {
        private const val MONTH = 30L * 86400000L
        private val AMAZON_MARKETPLACES = setOf("au", "br", "ca", "de", "es", "fr", "in", "it", "jp", "uk", "us")

        private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

        @JvmStatic
        fun reviewAllowed(context: Context): Boolean =
            RemoteConfig.bool("review_enabled") && !prefs(context).getBoolean("askedReview", false)

        /** Whether the store's review can be asked for here: Google Play, and on TV only if allowed. */
        @JvmStatic
        fun hasGooglePlayPrompt(context: Context, isTV: Boolean): Boolean =
            !SharedConstants.AMAZON_STORE && (!isTV || RemoteConfig.bool("review_tv_googleplay"))

        @JvmStatic
        fun reviewImmediate(context: Context): Boolean = prefs(context).getBoolean("reviewImmediate", false)

        @JvmStatic
        fun setReviewImmediate(context: Context, immediate: Boolean) {
            prefs(context).edit().putBoolean("reviewImmediate", immediate).apply()
        }

        @JvmStatic
        fun askGooglePlay(activity: Activity) = askGooglePlay(activity, true)

        /** Opens the store's review page; recordAsk restarts the interval before the next ask. */
        @JvmStatic
        fun askGooglePlay(activity: Activity, recordAsk: Boolean) {
            if (recordAsk)
                prefs(activity).edit().putLong("lastReviewTime", System.currentTimeMillis()).putInt("reviewScore", 0).apply()
            openAppStore(activity, false)
        }

        @JvmStatic
        fun openAppStore(activity: Activity, amazon: Boolean) {
            val url = if (amazon) SharedConstants.AMAZON_REVIEW_LONG else SharedConstants.GOOGLE_PLAY_REVIEW_LONG
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                Analytics.logEvent("review_store")
            } catch (t: Throwable) {
                Logger.log("openAppStore $url", t)
            }
        }

        /** The QR code screen for TV. */
        @JvmStatic
        fun askTVReview(activity: Activity) {
            prefs(activity).edit().putLong("lastReviewTime", System.currentTimeMillis()).putInt("reviewScore", 0).apply()
            activity.startActivity(Intent(activity, TVReviewActivity::class.java))
        }

        /** The Amazon marketplace of the device's country, such as "uk" or "de"; "us" when it has none. */
        @JvmStatic
        fun amazonReviewMarketplace(context: Context): String {
            val country = context.resources.configuration.locales[0].country.lowercase(Locale.ROOT)
            val market = if (country == "gb") "uk" else country
            return if (market in AMAZON_MARKETPLACES) market else "us"
        }

        @JvmStatic
        fun isAmazonReviewUSMarketplace(marketplace: String?): Boolean = marketplace == null || marketplace.equals("us", true)

        /** The drawable of the marketplace's review QR code, or 0 when there is none. */
        @JvmStatic
        fun amazonReviewQrResource(context: Context, marketplace: String?): Int {
            val service = if (SharedConstants.isFlickFolio()) "flickr" else SharedConstants.LOG_TAG
            val market = (marketplace ?: "us").lowercase(Locale.ROOT)
            return context.resources.getIdentifier("qr_amazon_${service}_$market", "drawable", context.packageName)
        }

        private fun goodMoment(activity: Activity, isTV: Boolean, amazon: Boolean) {
            val prefs = prefs(activity)
            val score = prefs.getInt("reviewScore", 0) + 1
            prefs.edit().putInt("reviewScore", score).apply()
            if (!reviewAllowed(activity) || score < RemoteConfig.number("review_score"))
                return
            if (prefs.getInt("usecount", 0) < RemoteConfig.number("review_min_uses"))
                return
            val elapsed = System.currentTimeMillis() - prefs.getLong("lastReviewTime", 0L)
            if (elapsed in 0 until RemoteConfig.number("review_interval") * MONTH)
                return
            if (isTV && !hasGooglePlayPrompt(activity, true))
                askTVReview(activity)
            else if (amazon) {
                prefs.edit().putLong("lastReviewTime", System.currentTimeMillis()).putInt("reviewScore", 0).apply()
                openAppStore(activity, true)
            } else
                askGooglePlay(activity)
        }

        @JvmStatic
        fun showInfo(activity: Activity, isTV: Boolean, amazon: Boolean) = goodMoment(activity, isTV, amazon)

        @JvmStatic
        fun listThumbnails(activity: Activity, isTV: Boolean, amazon: Boolean) = goodMoment(activity, isTV, amazon)

        @JvmStatic
        fun settings(activity: Activity, isTV: Boolean, amazon: Boolean) = goodMoment(activity, isTV, amazon)

        @JvmStatic
        fun accountSheet(activity: Activity, isTV: Boolean, amazon: Boolean) = goodMoment(activity, isTV, amazon)

        @JvmStatic
        fun afterVideo(activity: Activity, isTV: Boolean) = goodMoment(activity, isTV, SharedConstants.AMAZON_STORE)

        @JvmStatic
        fun afterSlideshow(activity: Activity, isTV: Boolean) = goodMoment(activity, isTV, SharedConstants.AMAZON_STORE)

        /** A failure the user saw: no review is asked for until good moments add up again. */
        @JvmStatic
        fun error(activity: Activity, isTV: Boolean) {
            prefs(activity).edit().putInt("reviewScore", 0).apply()
        }
    }
}
