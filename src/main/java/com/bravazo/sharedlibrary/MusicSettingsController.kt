package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.ListPreference
import android.preference.PreferenceActivity

/**
 * The slideshow music screen's rows: the source list ("slideshowMusicSource"), and the location
 * row ("musicFolder") that opens MusicFolderBrowserActivity for the source and stores the
 * folder it returns. themeResId, when given, is the browser's theme.
 */
@Suppress("DEPRECATION")
class MusicSettingsController(private val activity: PreferenceActivity, private val themeResId: Int?) {
    companion object {
        private const val REQUEST_LOCATION = 8453
        private const val PREF_LOCATION_ROW = "musicFolder"
        private val SOURCES = arrayOf("none", "local", "smb", "dlna")

        /**
         * Before the rows are inflated (which would store the list's default): a setup from before
         * the source list existed keeps playing its chosen device folders.
         */
        @JvmStatic
        fun migrateBeforePreferenceInflation(context: Context) {
            val prefs = SystemUtils.preferences(context)
            if (!prefs.contains(MusicUtils.PREF_SOURCE)) {
                val source = if (MusicUtils.getSelectedLocalFolderIds(context).isNotEmpty()) "local" else "none"
                prefs.edit().putString(MusicUtils.PREF_SOURCE, source).apply()
            }
        }
    }

    private fun sourceRow(): ListPreference? = activity.findPreference(MusicUtils.PREF_SOURCE) as ListPreference?

    fun bind() {
        sourceRow()?.let { row ->
            row.entries = arrayOf(
                activity.getString(R.string.music_source_none), activity.getString(R.string.music_source_local),
                activity.getString(R.string.music_source_smb), activity.getString(R.string.music_source_dlna),
            )
            row.entryValues = SOURCES
            row.setOnPreferenceChangeListener { _, value ->
                // The list stores the value after this returns: refresh once it has.
                activity.window.decorView.post { refresh() }
                true
            }
        }
        activity.findPreference(PREF_LOCATION_ROW)?.setOnPreferenceClickListener {
            val intent = Intent(activity, MusicFolderBrowserActivity::class.java)
                .putExtra(MusicFolderBrowserActivity.EXTRA_SOURCE, MusicUtils.getSource(activity))
            themeResId?.let { intent.putExtra(MusicFolderBrowserActivity.EXTRA_THEME, it) }
            activity.startActivityForResult(intent, REQUEST_LOCATION)
            true
        }
        refresh()
    }

    /** The location row is usable once a source is chosen, and shows the chosen folder. */
    fun refresh() {
        val source = MusicUtils.getSource(activity)
        sourceRow()?.let { it.summary = it.entries?.getOrNull(SOURCES.indexOf(source)) }
        activity.findPreference(PREF_LOCATION_ROW)?.let { row ->
            row.isEnabled = source != "none"
            row.summary = MusicUtils.getLocation(activity)?.title?.takeIf { it.isNotEmpty() }
                ?: activity.getString(R.string.music_select_location)
        }
    }

    /** Stores the folder the browser returned; false for results that are not the browser's. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_LOCATION) return false
        if (resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra(MusicFolderBrowserActivity.RESULT_LOCATION) as? MusicLocation)?.let {
                MusicUtils.saveLocation(activity, it)
            }
        }
        refresh()
        return true
    }
}
