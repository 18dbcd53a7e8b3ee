package com.bravazo.sharedlibrary

import android.content.Context

/**
 * The job the user picked on the first-run wizard (browse, slideshow, cast, offline or upload),
 * and the paywall texts that speak to it.
 */
class UserJobs {
    companion object {
        /** The preference that holds the chosen job. */
        const val PREFERENCE = "user_job"
        const val BROWSE = "browse"
        const val SLIDESHOW = "slideshow"
        const val CAST = "cast"
        const val OFFLINE = "offline"
        const val UPLOAD = "upload"

        // The metadata switches of the slideshow that only the business licence keeps, with their titles.
        private val PRO_SWITCHES = linkedMapOf(
            "slideshowMap" to R.string.settings_show_map,
            "slideshowMetaTitle" to R.string.settings_show_title,
            "slideshowMetaDescription" to R.string.settings_show_description,
            "slideshowMetaLocation" to R.string.settings_show_geolocation,
            "slideshowMetaTags" to R.string.settings_show_tags,
            "slideshowMetaCamera" to R.string.settings_show_camera,
            "slideshowMetaLens" to R.string.settings_show_lens,
            "slideshowMetaISOCombined" to R.string.settings_show_iso_aperture,
            "slideshowMetaDateTaken" to R.string.settings_show_datetaken,
            "slideshowMetaTimeTaken" to R.string.settings_show_timetaken,
            "slideshowMetaCopyright" to R.string.settings_show_copyright,
        )

        private fun job(context: Context): String = SystemUtils.preferences(context).getString(PREFERENCE, BROWSE) ?: BROWSE

        /** The paywall title of the first run, while the trial is on offer. */
        @JvmStatic
        fun iapTitleOnboarding(context: Context): String = context.getString(
            when (job(context)) {
                SLIDESHOW -> R.string.iap_title_onboarding_slideshow
                CAST -> R.string.iap_title_onboarding_cast
                OFFLINE -> R.string.iap_title_onboarding_offline
                UPLOAD -> R.string.iap_title_onboarding_upload
                else -> if (SharedConstants.isTV(context)) R.string.iap_title_onboarding_browse_tv else R.string.iap_title_onboarding_browse
            })

        /** The paywall title during the trial. */
        @JvmStatic
        fun iapTitle(context: Context): String = context.getString(
            when (job(context)) {
                SLIDESHOW, CAST -> R.string.iap_title_slideshow
                OFFLINE -> R.string.iap_title_offline
                UPLOAD -> R.string.iap_title_upload
                else -> R.string.iap_title
            })

        @JvmStatic
        fun iapSubtitle(context: Context): String = context.getString(
            when (job(context)) {
                SLIDESHOW, CAST -> if (SharedConstants.isTV(context)) R.string.iap_subtitle_slideshow_tv else R.string.iap_subtitle_slideshow
                OFFLINE -> R.string.iap_subtitle_offline
                UPLOAD -> R.string.iap_subtitle_upload
                else -> if (SharedConstants.isTV(context)) R.string.iap_subtitle_tv else R.string.iap_subtitle
            })

        /** What the business licence adds. */
        @JvmStatic
        fun proBenefits(context: Context): String = context.getString(R.string.iap_business_benefits)

        /** What a subscription gives; with [trial], led by the free days it starts with. */
        @JvmStatic
        fun monthlyBenefits(context: Context, trial: Boolean): String {
            val benefits = context.getString(R.string.iap_monthly_benefits)
            return if (trial) context.getString(R.string.iap_free_trial_benefits) + "\n" + benefits else benefits
        }

        /**
         * The business settings the user has turned on (a lifetime licence does not keep them), by
         * title, one a line with [lines] or else separated by commas; empty when there are none.
         */
        @JvmStatic
        fun proSettingsList(context: Context, lines: Boolean): String {
            val prefs = SystemUtils.preferences(context)
            val titles = PRO_SWITCHES.filter { prefs.getBoolean(it.key, false) }.map { context.getString(it.value) }.toMutableList()
            if (!prefs.getString("slideshowCustomText", "").isNullOrBlank())
                titles.add(context.getString(R.string.show_custom_text))
            return titles.joinToString(if (lines) "\n" else ", ")
        }
    }
}
