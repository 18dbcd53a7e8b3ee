package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.content.Context
import android.preference.PreferenceActivity
import android.preference.PreferenceManager

/**
 * Links a row of a preference screen to a choice settings screen: the row shows the label of the
 * stored choice as its summary, and tapping it opens the choice screen through launcher with the
 * row's title. The choice screen stores the value under the same key, so refreshing the summary
 * on return shows the new choice.
 */
object SharedChoicePreferenceBridge {
    /** Does nothing when the screen has no preference with this key. */
    @Suppress("DEPRECATION")
    fun configurePreference(
        activity: PreferenceActivity,
        key: String,
        defaultValue: String,
        labelsRes: Int,
        valuesRes: Int,
        subtitle: CharSequence?,
        launcher: (Activity, CharSequence, CharSequence?) -> Unit
    ) {
        val preference = activity.findPreference(key) ?: return
        preference.summary = selectedLabel(activity, key, defaultValue, labelsRes, valuesRes)
        preference.setOnPreferenceClickListener {
            launcher(activity, it.title ?: "", subtitle)
            true
        }
    }

    @Suppress("DEPRECATION")
    fun refreshPreferenceSummary(
        activity: PreferenceActivity,
        key: String,
        defaultValue: String,
        labelsRes: Int,
        valuesRes: Int
    ) {
        activity.findPreference(key)?.summary = selectedLabel(activity, key, defaultValue, labelsRes, valuesRes)
    }

    /**
     * The label paired by index with the stored value; an unknown stored value shows the default's
     * label, and a value with no label shows itself.
     */
    fun selectedLabel(context: Context, key: String, defaultValue: String, labelsRes: Int, valuesRes: Int): CharSequence {
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue) ?: defaultValue
        val labels = context.resources.getTextArray(labelsRes)
        val values = context.resources.getStringArray(valuesRes)
        val value = if (stored in values) stored else defaultValue
        return labels.getOrNull(values.indexOf(value)) ?: value
    }
}
