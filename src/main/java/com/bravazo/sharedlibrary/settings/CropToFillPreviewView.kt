package com.bravazo.sharedlibrary.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet

/**
 * Shows what cropping to fill does: the sample portrait photo enlarged to fill the whole screen,
 * its top and bottom cut off.
 */
class CropToFillPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SharedPhotoPreviewView(context, attrs) {
    private val photoRect = RectF()

    override fun drawPreviewContent(canvas: Canvas, bitmap: Bitmap, displayRect: RectF) {
        val sourceRect = configureSampleSourceRect(bitmap)
        setBitmapRect(sourceRect.width(), sourceRect.height(), displayRect, true, photoRect)
        canvas.drawBitmap(bitmap, sourceRect, photoRect, imagePaint)
    }
}
