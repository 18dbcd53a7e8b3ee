/*
 * Holds one serializable weather reading: time, summary, icon, windSpeed and cloudCover are
 * required, and the other measurements default to null.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

/**
 * Decoding fails if the input lacks a field that has no default, such as windSpeed.
 */
@Serializable
data class PirateDataPoint(
    val time: Long,
    val summary: String,
    val icon: String,
    val temperature: Float? = null,
    val temperatureMax: Float? = null,
    val temperatureMin: Float? = null,
    val apparentTemperature: Float? = null,
    val feelsLike: Float? = null,
    val humidity: Float? = null,
    val uvIndex: Float? = null,
    val airQualityIndex: Float? = null,
    val windSpeed: Float,
    val cloudCover: Float
)
