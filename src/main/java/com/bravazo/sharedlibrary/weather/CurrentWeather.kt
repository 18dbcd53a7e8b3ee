/*
 * Serializable model of a current-weather record holding conditions, main readings, wind and
 * clouds.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

/**
 * Clouds defaults to null, so input without it still decodes.
 */
@Serializable
data class CurrentWeather(val weather: Array<Weather>, val main: Main, val wind: Wind, val clouds: Clouds? = null)
