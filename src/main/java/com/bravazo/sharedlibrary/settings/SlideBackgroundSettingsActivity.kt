/*
 * Settings screen where the user picks the slideshow background mode stored under
 * "slideBackground", with a live SlideBackgroundPreviewView. Labels and values come from two
 * parallel string arrays and are built into a single section of choices. createPreviewView keeps
 * the view so that onChoiceSelected can push each selection into it. The companion launches the
 * screen with title and subtitle extras, and wires a PreferenceActivity entry to open it and show
 * its summary.
 */
package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceActivity
import android.view.View

import com.bravazo.sharedlibrary.R

class SlideBackgroundSettingsActivity : SharedPreviewChoiceSettingsActivity() {
    private var previewView: SlideBackgroundPreviewView? = null

    /**
     * Same string as PREF_KEY.
     */
    override val preferenceKey: String = "slideBackground"
    override val defaultValue: String = DEFAULT_VALUE

    override fun pageTitle(): CharSequence {
        // Uses the resource title when the launching intent carried no title extra.
        return intent.getCharSequenceExtra(EXTRA_TITLE) ?: getString(R.string.w_photo_background)
    }

    override fun pageSubtitle(): CharSequence? {
        return intent.getCharSequenceExtra(EXTRA_SUBTITLE)
    }

    override fun sections(): List<SharedSettingsSection> {
        val labels = resources.getStringArray(R.array.SlideshowBackgroundArray)
        val choices = resources.getStringArray(R.array.SlideshowBackgroundValues)
        // The values array drives the list: a value with no matching label shows the raw value,
        // and extra labels are ignored.
        val options = choices.mapIndexed { index, value ->
            SharedSettingChoice(
                value = value,
                title = labels.getOrElse(index) { value },
                summary = summaryForValue(value)
            )
        }
        return listOf(SharedSettingsSection(pageTitle(), options))
    }

    /**
     * The reference is kept for onChoiceSelected, and the initial value is applied before the
     * first draw.
     */
    override fun createPreviewView(initialValue: String): View {
        return SlideBackgroundPreviewView(this).also {
            previewView = it
            it.setSettingValue(initialValue)
        }
    }

    override fun onChoiceSelected(value: String) {
        // If no preview was created yet, the selection is not shown.
        previewView?.setSettingValue(value)
    }

    /**
     * Values not listed here get no summary.
     */
    private fun summaryForValue(value: String): CharSequence? {
        return when (value) {
            "black" -> getString(R.string.slide_background_black_summary)
            "muted" -> getString(R.string.slide_background_muted_summary)
            "muted_dark" -> getString(R.string.slide_background_muted_dark_summary)
            "muted_light" -> getString(R.string.slide_background_muted_light_summary)
            "blur" -> getString(R.string.slide_background_blur_summary)
            "blur_dark" -> getString(R.string.slide_background_blur_dark_summary)
            else -> null
        }
    }

    companion object {
        const val PREF_KEY = "slideBackground"
        /**
         * Also the preview's starting mode, which draws solid black.
         */
        const val DEFAULT_VALUE = "black"

        private const val EXTRA_TITLE = "com.bravazo.sharedlibrary.settings.TITLE"
        private const val EXTRA_SUBTITLE = "com.bravazo.sharedlibrary.settings.SUBTITLE"

        /**
         * The subtitle may be null and is passed through as an extra.
         */
        @JvmStatic
        fun start(activity: Activity, title: CharSequence, subtitle: CharSequence?) {
            val intent = Intent(activity, SlideBackgroundSettingsActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_SUBTITLE, subtitle)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun configurePreference(activity: PreferenceActivity, subtitle: CharSequence?) {
            // Hands over start as the callback, with the title and subtitle the bridge supplies,
            // so this screen can be launched from the preference.
            SharedChoicePreferenceBridge.configurePreference(
                activity,
                PREF_KEY,
                DEFAULT_VALUE,
                R.array.SlideshowBackgroundArray,
                R.array.SlideshowBackgroundValues,
                subtitle
            ) { sourceActivity, title, choiceSubtitle ->
                start(sourceActivity, title, choiceSubtitle)
            }
        }

        @JvmStatic
        fun refreshPreferenceSummary(activity: PreferenceActivity) {
            // Uses the same key, default and arrays as configurePreference, so the summary matches
            // the stored choice.
            SharedChoicePreferenceBridge.refreshPreferenceSummary(
                activity,
                PREF_KEY,
                DEFAULT_VALUE,
                R.array.SlideshowBackgroundArray,
                R.array.SlideshowBackgroundValues
            )
        }
    }
}
