package com.bravazo.sharedlibrary.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.SharedConstants

/**
 * A settings preview that draws a bundled sample photo in a rounded, screen-shaped frame, sized
 * like the other slideshow previews. Subclasses draw the photo as their setting shows it.
 */
abstract class SharedPhotoPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    protected val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val frameRect = RectF()
    private val displayRect = RectF()
    private val clipPath = Path()
    private val sampleSourceRect = Rect()
    private val targetAspectRatio = SettingsPreviewAspectRatio.landscapeScreen(context)
    private val isPhone = SharedConstants.isPhone(context)
    private var sample: Bitmap? = null
    private var sampleLoaded = false

    /**
     * Draws the photo into displayRect, the inside of the frame. The canvas is already clipped to
     * its rounded corners.
     */
    protected abstract fun drawPreviewContent(canvas: Canvas, bitmap: Bitmap, displayRect: RectF)

    /**
     * The part of the sample used: a centred 3:4 portrait cut, so that on a landscape screen the
     * area around the photo shows, as it does for portrait photos in a slideshow.
     */
    protected fun configureSampleSourceRect(bitmap: Bitmap): Rect {
        val portraitWidth = (bitmap.height * 3 / 4).coerceIn(1, bitmap.width)
        val left = (bitmap.width - portraitWidth) / 2
        sampleSourceRect.set(left, 0, left + portraitWidth, bitmap.height)
        return sampleSourceRect
    }

    /**
     * Centres a srcWidth × srcHeight image in displayRect, whole (crop false) or filling it and
     * cut at the sides (crop true), into out.
     */
    protected fun setBitmapRect(srcWidth: Int, srcHeight: Int, displayRect: RectF, crop: Boolean, out: RectF) {
        val scaleX = displayRect.width() / srcWidth.coerceAtLeast(1)
        val scaleY = displayRect.height() / srcHeight.coerceAtLeast(1)
        val scale = if (crop) maxOf(scaleX, scaleY) else minOf(scaleX, scaleY)
        val width = srcWidth * scale
        val height = srcHeight * scale
        out.set(
            displayRect.centerX() - width / 2f,
            displayRect.centerY() - height / 2f,
            displayRect.centerX() + width / 2f,
            displayRect.centerY() + height / 2f
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = dp(if (isPhone) 300 else 320)
        var frameWidth = (width - dp(if (isPhone) 21 else 18)).coerceAtLeast(dp(180))
        var frameHeight = (frameWidth / targetAspectRatio).toInt()
        if (frameHeight > maxHeight) {
            frameHeight = maxHeight
            frameWidth = (frameHeight * targetAspectRatio).toInt()
        }
        val left = (width - frameWidth) / 2f
        frameRect.set(left, dp(7).toFloat(), left + frameWidth, dp(7).toFloat() + frameHeight)
        // 7dp above and below the frame.
        setMeasuredDimension(width, frameHeight + dp(14))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRoundRect(frameRect, dp(24).toFloat(), dp(24).toFloat(), framePaint)
        displayRect.set(frameRect)
        displayRect.inset(dp(7).toFloat(), dp(7).toFloat())
        val bitmap = sampleBitmap() ?: return
        canvas.save()
        clipPath.reset()
        clipPath.addRoundRect(displayRect, dp(18).toFloat(), dp(18).toFloat(), Path.Direction.CW)
        canvas.clipPath(clipPath)
        drawPreviewContent(canvas, bitmap, displayRect)
        canvas.restore()
    }

    /**
     * Decoded once; a failed decode is not retried and leaves the frame empty.
     */
    private fun sampleBitmap(): Bitmap? {
        if (!sampleLoaded) {
            sampleLoaded = true
            sample = BitmapFactory.decodeResource(resources, R.drawable.gates)
        }
        return sample
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
