/*
 * Holds camera, exposure, size, location and descriptive details for one image, keyed by imageId;
 * every other property defaults to null or an empty tag list, so a record needs only the id.
 */
package com.bravazo.sharedlibrary.database

import java.util.Date

/**
 * Being a data class, it compares by value and offers copy() for changing single fields on
 * immutable vals.
 */
data class PhotoMetadata(
    val imageId: String,
    val title: String? = null,
    val description: String? = null,
    val tags: List<String> = emptyList(),
    val dateTaken: Date? = null,
    val cameraMake: String? = null,
    val cameraModel: String? = null,
    val lensModel: String? = null,
    val cameraLabel: String? = null,
    val copyright: String? = null,
    val userComment: String? = null,
    val fNumberLabel: String? = null,
    val shutterLabel: String? = null,
    val iso: Int? = null,
    val focalLengthMm: Double? = null,
    val focalLength35mmEq: Int? = null,
    val exposureCompensationEv: Double? = null,
    val flashFired: Boolean? = null,
    val exposureProgram: String? = null,
    val meteringMode: String? = null,
    val whiteBalance: String? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitudeM: Double? = null,
    val rating: Int? = null,
    val label: String? = null,
)
