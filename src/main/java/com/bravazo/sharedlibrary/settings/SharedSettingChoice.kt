/*
 * A plain value holder; the two-argument constructor leaves summary null, for a choice shown by
 * title alone.
 */
package com.bravazo.sharedlibrary.settings

/**
 * One choice of a choice settings screen: the value stored, its title and an optional line under
 * it.
 */
data class SharedSettingChoice(
    val value: String,
    val title: CharSequence,
    val summary: CharSequence?
) {
    constructor(value: String, label: CharSequence) : this(value, label, null)
}
