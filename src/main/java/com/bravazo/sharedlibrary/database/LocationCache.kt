/*
 * Immutable value pairing a key and locale with coordinates, two labels and a creation time in
 * milliseconds.
 */
package com.bravazo.sharedlibrary.database

/**
 * Equality includes updatedAt, so identical entries built at different moments compare unequal
 * unless the time is passed explicitly.
 */
data class LocationCache(
    val key: String,
    val locale: String,
    val lat: Double,
    val lon: Double,
    val shortLabel: String,
    val longLabel: String,
    val updatedAt: Long = System.currentTimeMillis()
)
