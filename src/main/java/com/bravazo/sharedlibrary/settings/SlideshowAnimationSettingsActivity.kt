/*
 * Provides the settings screen for choosing the slideshow transition, on top of
 * SharedPreviewChoiceSettingsActivity, with a live SlideshowAnimationPreviewView above the
 * choices. The companion helpers let a PreferenceActivity wire the "slideshowAnimation" preference
 * to open this screen and refresh its summary, both from the same label and value arrays. The base
 * class calls createPreviewView and onChoiceSelected, and each selection is forwarded to the kept
 * preview.
 */
package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceActivity
import android.view.View

import com.bravazo.sharedlibrary.R

class SlideshowAnimationSettingsActivity : SharedPreviewChoiceSettingsActivity() {
    override val preferenceKey: String = PREF_KEY
    override val defaultValue: String = DEFAULT_VALUE

    private var previewView: SlideshowAnimationPreviewView? = null

    companion object {
        const val PREF_KEY = "slideshowAnimation"
        const val DEFAULT_VALUE = "0"

        private const val EXTRA_TITLE = "com.bravazo.sharedlibrary.settings.TITLE"
        private const val EXTRA_SUBTITLE = "com.bravazo.sharedlibrary.settings.SUBTITLE"

        @JvmStatic
        fun start(activity: Activity, title: CharSequence, subtitle: CharSequence?) {
            val intent = Intent(activity, SlideshowAnimationSettingsActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_SUBTITLE, subtitle)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun configurePreference(activity: PreferenceActivity, subtitle: CharSequence?) {
            SharedChoicePreferenceBridge.configurePreference(
                activity,
                PREF_KEY,
                DEFAULT_VALUE,
                R.array.slideshowAnimations,
                R.array.slideshowAnimationValues,
                subtitle
            ) { sourceActivity, title, sequence ->
                start(sourceActivity, title, sequence)
            }
        }

        @JvmStatic
        fun refreshPreferenceSummary(activity: PreferenceActivity) {
            SharedChoicePreferenceBridge.refreshPreferenceSummary(
                activity,
                PREF_KEY,
                DEFAULT_VALUE,
                R.array.slideshowAnimations,
                R.array.slideshowAnimationValues
            )
        }
    }

    override fun pageTitle(): CharSequence =
        intent.getCharSequenceExtra(EXTRA_TITLE) ?: getString(R.string.slideshow_transitions)

    override fun pageSubtitle(): CharSequence? = intent.getCharSequenceExtra(EXTRA_SUBTITLE)

    override fun sections(): List<SharedSettingsSection> {
        val labels = resources.getStringArray(R.array.slideshowAnimations)
        val values = resources.getStringArray(R.array.slideshowAnimationValues)
        // Values are paired with labels by index; if the label array is shorter, the raw value is
        // used as the label, e.g. a fifth value with only four labels.
        val choices = values.mapIndexed { index, value ->
            SharedSettingChoice(
                value,
                labels.getOrElse(index) { value }
            )
        }
        return listOf(SharedSettingsSection(getString(R.string.slideshow_transitions), choices))
    }

    override fun createPreviewView(initialValue: String): View =
        SlideshowAnimationPreviewView(this).also {
            previewView = it
            it.setSettingValue(initialValue)
        }

    override fun onChoiceSelected(value: String) {
        previewView?.setSettingValue(value)
    }
}
