package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A place found by the geocoding search (one entry of Open-Meteo's `results`): its name, first
 * administrative area (state, region), country and coordinates.
 */
@Serializable
data class Geolocation(
    val name: String,
    @SerialName("latitude") val lat: Double,
    @SerialName("longitude") val lon: Double,
    val country: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val admin1: String? = null
)
