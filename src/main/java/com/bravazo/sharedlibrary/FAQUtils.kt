/*
 * Maps each preference key to a pair of string resources, a question and its answer.
 * handlePreference looks up the key, shows the pair in a dialog with only an OK button on the
 * given activity, and logs an analytics event named after the key. A null or unlisted key returns
 * false, so the caller handles that preference itself.
 */
package com.bravazo.sharedlibrary

import android.app.Activity

import com.afollestad.materialdialogs.MaterialDialog

/**
 * The purchase and support FAQ: a preference whose key names a question shows its answer.
 */
class FAQUtils {
    companion object {
        // Preference key -> question and answer.
        private val ANSWERS = mapOf(
            "bothAppStores" to (R.string.faq_both_app_stores to R.string.faq_both_app_stores_answer),
            "business" to (R.string.faq_business to R.string.faq_business_answer),
            "businessLicense" to (R.string.faq_business_license to R.string.faq_business_license_answer),
            "cancelSubscription" to (R.string.faq_cancel_subscription to R.string.faq_cancel_subscription_answer),
            "cancelTrial" to (R.string.faq_cancel_trial to R.string.faq_cancel_trial_answer),
            "distorted" to (R.string.faq_distorted to R.string.faq_distorted_answer),
            "howMany" to (R.string.faq_how_many to R.string.faq_how_many_answer),
            "licenseInvalid" to (R.string.faq_license_invalid to R.string.faq_license_invalid_answer),
            "licenseOther" to (R.string.faq_license_other to R.string.faq_license_other_answer),
            "oneTime" to (R.string.faq_one_time to R.string.faq_one_time_answer),
            "purchase" to (R.string.faq_purchase to R.string.faq_purchase_answer),
            "slideshowStops" to (R.string.faq_slideshowstops to R.string.faq_slideshowstops_answer),
            "videos" to (R.string.faq_videos to R.string.faq_videos_answer)
        )

        /** Shows the answer when the key is an FAQ question; false for any other key. */
        @JvmStatic
        fun handlePreference(activity: Activity, key: String?): Boolean {
            // A null or unknown key finds no pair and returns false before any dialog is shown or
            // event logged.
            val (question, answer) = ANSWERS[key] ?: return false
            MaterialDialog.Builder(activity)
                .title(question)
                .content(answer)
                .positiveText(android.R.string.ok)
                .show()
            // The event name is the key after faq_, for example faq_cancelTrial; it is logged only
            // once the dialog is showing.
            Analytics.logEvent("faq_$key")
            return true
        }
    }
}
