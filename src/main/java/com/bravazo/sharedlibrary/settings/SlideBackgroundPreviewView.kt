/*
 * Draws a settings preview of a photo over a background chosen by a mode string: solid black, a
 * muted solid color derived from the photo's average color, or a blurred copy of the photo,
 * optionally darkened. drawPreviewContent picks the sample region, paints the background into the
 * display rect, then fits that same region on top. The blurred bitmap and the average color are
 * cached in fields. setSettingValue drops the blur cache when the mode changes, and
 * onDetachedFromWindow releases it together with the RenderScript context.
 */
package com.bravazo.sharedlibrary.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.preference.PreferenceManager
import android.renderscript.RenderScript
import android.util.AttributeSet

import com.bravazo.sharedlibrary.BitmapUtils
import com.bravazo.sharedlibrary.Logger
import com.bravazo.sharedlibrary.RemoteConfig
import com.bravazo.sharedlibrary.blurry.Blurry

import kotlin.math.max
import kotlin.math.min

class SlideBackgroundPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SharedPhotoPreviewView(context, attrs) {
    /**
     * Holds one of the mode strings matched in drawBackground; any other value draws plain black.
     */
    private var backgroundMode = SlideBackgroundSettingsActivity.DEFAULT_VALUE
    private val foregroundRect = RectF()
    private val backgroundRect = RectF()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val cachedBlurSource = Rect()
    private var blurBitmap: Bitmap? = null
    /**
     * Separates "not tried yet" from "tried and failed": after a failure blurBitmap stays null but
     * the cache still matches, so the blur is not retried on every draw and black is shown
     * instead.
     */
    private var blurAttempted = false
    private var blurConfig: BlurConfig? = null
    /**
     * Filled from the first sample region and reused for every later draw and every muted mode;
     * clearBlurCache leaves it set.
     */
    private var averageColor: Int? = null
    private var renderScript: RenderScript? = null

    fun setSettingValue(value: String) {
        if (backgroundMode != value) {
            // Only a real change drops the blur, so setting the same value again keeps the cached
            // bitmap.
            clearBlurCache()
        }
        backgroundMode = value
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearBlurCache()
        // Nulled after destroy so renderScript() builds a fresh context if the view is attached
        // and drawn again.
        renderScript?.destroy()
        renderScript = null
    }

    override fun drawPreviewContent(canvas: Canvas, bitmap: Bitmap, displayRect: RectF) {
        // The background is drawn first so the foreground covers it, and both use the same region
        // so they show the same part of the photo.
        val sourceRect = configureSampleSourceRect(bitmap)
        drawBackground(canvas, bitmap, sourceRect, displayRect)
        setBitmapRect(sourceRect.width(), sourceRect.height(), displayRect, false, foregroundRect)
        canvas.drawBitmap(bitmap, sourceRect, foregroundRect, imagePaint)
    }

    private fun drawBackground(canvas: Canvas, bitmap: Bitmap, sourceRect: Rect, displayRect: RectF) {
        when (backgroundMode) {
            "blur", "blur_dark" -> drawBlurredBackground(canvas, bitmap, sourceRect, displayRect, backgroundMode == "blur_dark")
            "muted", "muted_dark", "muted_light" -> canvas.drawColor(backgroundColor(bitmap, sourceRect))
            else -> canvas.drawColor(Color.BLACK)
        }
    }

    private fun drawBlurredBackground(canvas: Canvas, bitmap: Bitmap, sourceRect: Rect, displayRect: RectF, dark: Boolean) {
        val backgroundBitmap = blurredBitmap(bitmap, sourceRect, dark)
        // A failed blur falls back to the same black as the default mode.
        if (backgroundBitmap == null) {
            canvas.drawColor(Color.BLACK)
            return
        }

        setBitmapRect(backgroundBitmap.width, backgroundBitmap.height, displayRect, true, backgroundRect)
        canvas.drawBitmap(backgroundBitmap, null, backgroundRect, backgroundPaint)
    }

    private fun blurredBitmap(bitmap: Bitmap, sourceRect: Rect, dark: Boolean): Bitmap? {
        val config = blurConfig(dark)
        // BlurConfig is a data class, so this compares all four fields; a change to the
        // slideshowAnimation preference or the remote flag forces a new blur even for the same
        // region.
        if (blurAttempted && cachedBlurSource == sourceRect && blurConfig == config) {
            return blurBitmap
        }

        blurBitmap = try {
            // Only the sample region is copied, so the blur covers just what the foreground shows.
            val source = Bitmap.createBitmap(
                bitmap,
                sourceRect.left,
                sourceRect.top,
                sourceRect.width(),
                sourceRect.height()
            )
            if (config.useRenderEffect) {
                BitmapUtils.blur(context, source, config.color)
            } else {
                val blur = Blurry.with(context)
                    .radius(config.radius)
                    .sampling(config.sampling)
                // Only dark mode sets a color, which tints the blur with DARK_BLUR_COLOR.
                if (config.color != null) {
                    blur.color(config.color)
                }
                blur.from(source).asBitmap(context, renderScript())
            }
        } catch (t: Throwable) {
            // Any Throwable, including out-of-memory, ends up here and leaves the result null.
            Logger.log("Failed to blur slide background preview", t)
            null
        }
        // The key is recorded even after a failure, which is what stops repeated attempts.
        cachedBlurSource.set(sourceRect)
        blurConfig = config
        blurAttempted = true
        return blurBitmap
    }

    private fun blurConfig(dark: Boolean): BlurConfig {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val effect = prefs.getString("slideshowAnimation", "0")
        // Zoom animations use a smaller radius with coarser sampling
        val fast = effect == "zoomin" || effect == "zoomout" || effect == "kenburns"
        // For example, "kenburns" gives radius 16 with sampling 16, while the unset default "0"
        // gives radius 48 with sampling 4; the RenderEffect path needs API 31 or higher and the
        // flag.
        return BlurConfig(
            useRenderEffect = Build.VERSION.SDK_INT >= 31 && RemoteConfig.bool("new_blur"),
            color = if (dark) DARK_BLUR_COLOR else null,
            radius = if (fast) 16 else 48,
            sampling = if (fast) 16 else 4
        )
    }

    /**
     * Created lazily on the first Blurry blur and reused until detach.
     */
    private fun renderScript(): RenderScript {
        return renderScript ?: RenderScript.create(context).also {
            it.setMessageHandler(RenderScript.RSMessageHandler())
            renderScript = it
        }
    }

    private fun clearBlurCache() {
        blurBitmap = null
        blurAttempted = false
        blurConfig = null
    }

    /**
     * Example: an average color of HSV (200, 0.8, 0.9) becomes saturation 0.42 and value 0.62 in
     * "muted", saturation 0.32 and value 0.9 in "muted_light", and saturation 0.48 and value 0.34
     * in "muted_dark".
     */
    private fun backgroundColor(bitmap: Bitmap, sourceRect: Rect): Int {
        val sampledColor = averageColor ?: averagePhotoColor(bitmap, sourceRect).also {
            averageColor = it
        }
        val hsv = FloatArray(3)
        Color.colorToHSV(sampledColor, hsv)

        when (backgroundMode) {
            "muted_light" -> {
                hsv[1] = min(hsv[1], 0.32f)
                hsv[2] = max(hsv[2], 0.72f)
            }
            "muted_dark" -> {
                hsv[1] = hsv[1].coerceAtLeast(0.24f).coerceAtMost(0.48f)
                hsv[2] = min(hsv[2], 0.34f)
            }
            else -> {
                hsv[1] = min(hsv[1], 0.42f)
                hsv[2] = hsv[2].coerceIn(0.44f, 0.62f)
            }
        }
        return Color.HSVToColor(hsv)
    }

    private fun averagePhotoColor(bitmap: Bitmap, sourceRect: Rect): Int {
        // Long sums avoid overflow across many pixels of up to 255 each.
        var red = 0L
        var green = 0L
        var blue = 0L
        var count = 0L
        // Sample roughly a 40x40 grid across the source area
        val sampleStepX = max(1, sourceRect.width() / 40)
        // A 1200-pixel side gives step 30 and 40 samples; a 50-pixel side gives step 1 and all 50
        // pixels.
        val sampleStepY = max(1, sourceRect.height() / 40)
        for (y in sourceRect.top until sourceRect.bottom step sampleStepY) {
            for (x in sourceRect.left until sourceRect.right step sampleStepX) {
                val color = bitmap.getPixel(x, y)
                // Fully transparent pixels are skipped, so they do not pull the average toward
                // black.
                if (Color.alpha(color) > 0) {
                    red += Color.red(color)
                    green += Color.green(color)
                    blue += Color.blue(color)
                    count++
                }
            }
        }
        // If every sampled pixel is transparent, a fixed dark slate color is used; the channel
        // averages are truncated by integer division.
        return if (count == 0L) Color.rgb(42, 46, 54) else Color.rgb((red / count).toInt(), (green / count).toInt(), (blue / count).toInt())
    }

    private data class BlurConfig(
        val useRenderEffect: Boolean,
        val color: Int?,
        val radius: Int,
        val sampling: Int
    )

    companion object {
        /**
         * Black at alpha 170 of 255, laid over the blur for "blur_dark".
         */
        private val DARK_BLUR_COLOR: Int = Color.argb(170, 0, 0, 0)
    }
}
