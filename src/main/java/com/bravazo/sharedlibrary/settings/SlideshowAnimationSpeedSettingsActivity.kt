/*
 * Lets the user pick a slideshow transition speed from the TransitionSpeedArray labels and
 * TransitionSpeedValues values, stored under "slideshowAnimationSpeed" with "100" as the default,
 * by filling in the hooks of SharedPreviewChoiceSettingsActivity. createPreviewView keeps the
 * preview it builds so that later choices can re-time it. The companion launches the screen with
 * title and subtitle extras, and it wires a PreferenceActivity entry to the same key, default and
 * arrays through SharedChoicePreferenceBridge, so the entry and this screen agree.
 */
package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.view.View
import com.bravazo.sharedlibrary.R
import kotlin.jvm.JvmStatic

class SlideshowAnimationSpeedSettingsActivity : SharedPreviewChoiceSettingsActivity() {
    /**
     * Stays null until createPreviewView runs, so onChoiceSelected does nothing before that.
     */
    private var previewView: SlideshowAnimationPreviewView? = null

    override val preferenceKey: String = PREF_KEY

    override val defaultValue: String = DEFAULT_VALUE

    override fun pageTitle(): CharSequence {
        // Uses the caller's title when the launch intent carries one, and otherwise the speed
        // string resource.
        return intent.getCharSequenceExtra(EXTRA_TITLE) ?: getString(R.string.slide_transition_speed)
    }

    override fun pageSubtitle(): CharSequence? = intent.getCharSequenceExtra(EXTRA_SUBTITLE)

    override fun sections(): List<SharedSettingsSection> {
        val labels = resources.getStringArray(R.array.TransitionSpeedArray)
        val values = resources.getStringArray(R.array.TransitionSpeedValues)
        // The values array decides how many options there are. If there are three values but only
        // two labels, the third option shows its raw value as its label. Labels beyond the last
        // value are ignored.
        val options = values.mapIndexed { index, value ->
            SharedSettingChoice(
                value = value,
                label = labels.getOrElse(index) { value }
            )
        }
        return listOf(
            SharedSettingsSection(
                title = getString(R.string.slide_transition_speed),
                options = options
            )
        )
    }

    override fun createPreviewView(initialValue: String): View {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Reads the chosen animation type, defaulting to "0", so the preview plays the current
        // animation at the speed under consideration.
        val selectedAnimation = prefs.getString("slideshowAnimation", "0") ?: "0"
        return SlideshowAnimationPreviewView(this).also {
            previewView = it
            it.setSettingValue(selectedAnimation)
            it.setTransitionSpeedValue(initialValue)
        }
    }

    override fun onChoiceSelected(value: String) {
        // The safe call skips the update when no preview has been created.
        previewView?.setTransitionSpeedValue(value)
    }

    companion object {
        const val PREF_KEY = "slideshowAnimationSpeed"
        const val DEFAULT_VALUE = "100"

        private const val EXTRA_TITLE = "com.bravazo.sharedlibrary.settings.TITLE"
        private const val EXTRA_SUBTITLE = "com.bravazo.sharedlibrary.settings.SUBTITLE"

        @JvmStatic
        fun start(activity: Activity, title: CharSequence, subtitle: CharSequence?) {
            // The subtitle may be null. In that case pageSubtitle reads back null.
            val intent = Intent(activity, SlideshowAnimationSpeedSettingsActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SUBTITLE, subtitle)
            }
            activity.startActivity(intent)
        }

        @JvmStatic
        fun configurePreference(activity: PreferenceActivity, subtitle: CharSequence?) {
            // Passes the same key, default and arrays as the screen uses, and passes start as the
            // launcher, which opens this activity.
            SharedChoicePreferenceBridge.configurePreference(
                activity = activity,
                key = PREF_KEY,
                defaultValue = DEFAULT_VALUE,
                labelsRes = R.array.TransitionSpeedArray,
                valuesRes = R.array.TransitionSpeedValues,
                subtitle = subtitle,
                launcher = ::start
            )
        }

        @JvmStatic
        fun refreshPreferenceSummary(activity: PreferenceActivity) {
            SharedChoicePreferenceBridge.refreshPreferenceSummary(
                activity = activity,
                key = PREF_KEY,
                defaultValue = DEFAULT_VALUE,
                labelsRes = R.array.TransitionSpeedArray,
                valuesRes = R.array.TransitionSpeedValues
            )
        }
    }
}
