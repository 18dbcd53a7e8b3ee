package com.bravazo.sharedlibrary.settings

/**
 * A titled group of choices on a choice settings screen.
 */
data class SharedSettingsSection(
    val title: CharSequence,
    val options: List<SharedSettingChoice>
)
