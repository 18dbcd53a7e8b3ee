/*
 * Serializable shapes of parts of a weather reply; fields with defaults may be missing from the
 * JSON, while the others must be present or decoding fails.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One condition of a CurrentWeather reply: its code, group ("Clear", "Rain"), wording and icon. */
@Serializable
data class Weather(val id: Int, val main: String, val description: String, val icon: String)

/** The readings of a CurrentWeather reply; humidity is in percent. */
@Serializable
data class Main(
    val temp: Float,
    @SerialName("feels_like") val feelsLike: Float? = null,
    @SerialName("temp_min") val tempMin: Float? = null,
    @SerialName("temp_max") val tempMax: Float? = null,
    val humidity: Float? = null
)

/**
 * The speed is required; the direction is null when the reply leaves it out.
 */
@Serializable
data class Wind(val speed: Float, val deg: Float? = null)

/** Cloud cover in percent. */
@Serializable
data class Clouds(val all: Float)
