package com.bravazo.sharedlibrary.settings

import android.content.Context

import kotlin.math.max
import kotlin.math.min

/**
 * The shape of the settings previews: the screen as the slideshow fills it, held in landscape.
 */
object SettingsPreviewAspectRatio {
    private const val MIN_RATIO = 4f / 3f
    private const val MAX_RATIO = 21f / 9f

    /**
     * Long side over short side of this screen, for example 1.78 on a 16:9 TV or phone. Split
     * screens and odd window shapes are kept between 4:3 and 21:9.
     */
    @JvmStatic
    fun landscapeScreen(context: Context): Float {
        val metrics = context.resources.displayMetrics
        val longSide = max(metrics.widthPixels, metrics.heightPixels).toFloat()
        val shortSide = min(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1).toFloat()
        return (longSide / shortSide).coerceIn(MIN_RATIO, MAX_RATIO)
    }
}
