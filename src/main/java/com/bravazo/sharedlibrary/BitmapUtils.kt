/*
 * Decodes, resizes, crops, rotates, blurs and encodes Android bitmaps through static helpers on a
 * companion object. Thumbnails are made in stages: a bounds-only decode, calculateInSampleSize, a
 * sampled decode, a square center crop, resizeBitmap, and finally writeBitmap, which picks JPEG or
 * WebP from remote config flags. Blur work can be sent to a single background thread with a
 * three-slot queue that drops its oldest entry when full. A shared generation counter lets callers
 * cancel queued blurs, and lets running blurs check whether their result is still wanted.
 */
package com.bravazo.sharedlibrary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.hardware.HardwareBuffer
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.os.Build

import androidx.annotation.RequiresApi

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.internal.closeQuietly

class BitmapUtils {
	companion object {
		const val BLACK_FRAME_SIZE = 844
		const val SCREEN_SIZE_ADDITION = 200
		@JvmStatic
		@RequiresApi(Build.VERSION_CODES.P)
		fun loadAnimatedGIF(context: Context, file: File): Drawable? {
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// Any decode failure, including a file that is not a decodable image, returns null
				// instead of throwing.
				try {
					val source = ImageDecoder.createSource(file)
					ImageDecoder.decodeDrawable(source)
				} catch (e: Throwable) {
					null
				}
			}
			else {
				null
			}
		}

		// Draws the bitmap downscaled through a GPU blur effect and reads it back as a hardware bitmap
		@JvmStatic
		@RequiresApi(Build.VERSION_CODES.TIRAMISU)
		fun blur(context: Context, bitmap: Bitmap, color: Int?): Bitmap? {
			// A factor of 4 turns a 1000x800 bitmap into a 250x200 render target. An input under 4
			// px on either side truncates to a zero size, which ImageReader.newInstance rejects.
			val scaleFactor = 4f
			// The usage flags let the GPU render into the buffer and later sample it, which the
			// hardware bitmap returned below needs; one image slot is enough because only one
			// frame is drawn.
			val reader = ImageReader.newInstance((bitmap.width / scaleFactor).toInt(), (bitmap.height / scaleFactor).toInt(), PixelFormat.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
			var renderNode: RenderNode? = null
			var renderer: HardwareRenderer? = null
			var image: Image? = null
			var buffer: HardwareBuffer? = null
			return try {
				renderNode = RenderNode("BlurEffect")
				renderer = HardwareRenderer()
				renderer.setSurface(reader.surface)
				renderer.setContentRoot(renderNode)
				renderNode.setPosition(0, 0, reader.width, reader.height)
				// The 45 px radius is applied at quarter scale, so it blurs about as strongly as
				// 180 px would at the original size.
				val blurEffect = RenderEffect.createBlurEffect(45f, 45f, Shader.TileMode.CLAMP)
				renderNode.setRenderEffect(blurEffect)
				val renderCanvas = renderNode.beginRecording()
				var paint: Paint? = null
				if (color != null) {
					paint = Paint()
					paint.flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
					// SRC_ATOP paints the tint only where the source has alpha, so transparent
					// areas stay transparent; with no color the paint stays null and the bitmap is
					// drawn unfiltered.
					paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
				}
				// The source rect covers the whole bitmap and the destination rect is the reader
				// size, so the downscale happens in this draw.
				renderCanvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), Rect(0, 0, reader.width, reader.height), paint)
				renderNode.endRecording()

				// Waiting for present ensures the frame has reached the reader's surface before
				// acquireNextImage is called; without it the image could be missing.
				renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
				image = reader.acquireNextImage() ?: throw RuntimeException("No Image")
				buffer = image.hardwareBuffer ?: throw RuntimeException("No HardwareBuffer")
				Bitmap.wrapHardwareBuffer(buffer, null) ?: throw RuntimeException("Create Bitmap Failed")
			} finally {
				// The finally block runs on success and on failure, releasing the GPU objects
				// before the reader that owns the surface.
				buffer?.close()
				image?.close()
				renderNode?.discardDisplayList()
				renderer?.destroy()
				reader.close()
			}
		}

		/**
		 * One worker thread with a bounded queue of three: DiscardOldestPolicy drops the oldest
		 * waiting task when a fourth arrives, so the most recent requests are the ones that run.
		 */
		@SuppressLint("LogNotTimber")
		private val blurExecutor = ThreadPoolExecutor(
			1,
			1,
			0L,
			TimeUnit.MILLISECONDS,
			ArrayBlockingQueue(3),
			java.util.concurrent.ThreadFactory { runnable ->
				Thread({
					// The background priority is set inside the new thread, before the task runs,
					// so blur work yields to UI threads.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
					runnable.run()
				}, "bitmap-blur")
			},
			ThreadPoolExecutor.DiscardOldestPolicy()
		)
		/**
		 * Bumped by cancelPendingBlurs; tasks and callers compare against it to see whether their
		 * work has been cancelled.
		 */
		private val blurGeneration = AtomicLong(0)

		@JvmStatic
		fun runBlurOffMain(runnable: Runnable) {
			// The generation is captured at submit time and compared when the task actually starts
			// on the worker thread.
			val currentGeneration = blurGeneration.get()
			blurExecutor.execute {
				// Skip work that was queued before the last cancelPendingBlurs()
				if (currentGeneration == blurGeneration.get()) {
					runnable.run()
				}
			}
		}

		/**
		 * Long-running blur code can save this value and later pass it to isBlurGenerationCurrent
		 * to drop a result made stale by a cancel.
		 */
		@JvmStatic
		fun getBlurGeneration(): Long {
			return blurGeneration.get()
		}

		@JvmStatic
		fun isBlurGenerationCurrent(generation: Long): Boolean {
			return generation == blurGeneration.get()
		}

		@JvmStatic
		fun cancelPendingBlurs() {
			// Incrementing before clearing means that a task the worker dequeues in between still
			// sees a newer generation and skips its work. A task that is already running is not
			// interrupted.
			blurGeneration.incrementAndGet()
			blurExecutor.queue.clear()
		}

		@JvmStatic
		@Throws(IOException::class)
		fun writeDrawableToFile(context: Context, drawableResId: Int, outputFile: File) {
			var fos: FileOutputStream? = null
			try {
				val bitmap = BitmapFactory.decodeResource(context.resources, drawableResId)
				fos = FileOutputStream(outputFile)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)

			} catch (e: Throwable) {
				Logger.log("", e)
			} finally {
				if (fos != null) {
					try {
						fos.close()
					} catch (e: IOException) {
						e.printStackTrace()
					}
				}
			}
		}

		@JvmStatic
		fun aspectResizeBitmap(bitmap: Bitmap?, size: Int): Bitmap? {
			if (bitmap == null)
				return null
			val width = bitmap.width
			val height = bitmap.height
			if (width <= size && height <= size)
				return bitmap
			else {
				val aspectRatio = width / height.toFloat()
				val newW = if (width >= height) {
					size
				}
				else {
					(size * aspectRatio).toInt()
				}
				val newH = if (width >= height) {
					(size / aspectRatio).toInt()
				}
				else {
					size
				}
				return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
			}
		}

		@JvmStatic
		fun resizeBitmap(bitmap: Bitmap?, size: Int): Bitmap? {
			if (bitmap == null)
				return null
			if (bitmap.width <= 0 || bitmap.height <= 0) {
				Logger.log("Not resizing bitmap due to invalid size: ${bitmap.width}x${bitmap.height}")
				return bitmap
			}
			if (bitmap.width > size || bitmap.height > size) {
				val m = Matrix()
				if (bitmap.width >= bitmap.height) {
					m.postScale(size.toFloat() / bitmap.height, size.toFloat() / bitmap.height)
					return Bitmap.createBitmap(bitmap, (bitmap.width - bitmap.height) / 2, 0, bitmap.height, bitmap.height, m, true)
				}
				else {
					m.postScale(size.toFloat() / bitmap.width, size.toFloat() / bitmap.width)
					return Bitmap.createBitmap(bitmap, 0, (bitmap.height - bitmap.width) / 2, bitmap.width, bitmap.width, m, true)
				}
			}
			return bitmap
		}

		@JvmStatic
		fun resizeBitmap(bitmap: Bitmap, desiredWidth: Int, desiredHeight: Int): Bitmap {
			val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()

			var newWidth = desiredWidth
			var newHeight = desiredHeight

			if (desiredWidth > desiredHeight) {
				newWidth = (newHeight * aspectRatio).toInt()
			} else {
				newHeight = (newWidth / aspectRatio).toInt()
			}

			if (bitmap.width >= newWidth || bitmap.height >= newHeight) {
				return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
			} else {
				return bitmap
			}
		}

		@JvmStatic
		fun resizeBitmapFile(bm: Bitmap?, file: File, size: Int): Bitmap? {
			var bitmap = bm
			if (bitmap != null && (bitmap.width > size || bitmap.height > size)) {
				bitmap = resizeBitmap(bitmap, size)
				if (bitmap != null) {
					try {
						val fs = FileOutputStream(file.absolutePath)
						val os = FileOutputStream(file.absoluteFile)
						val bos = BufferedOutputStream(fs, 2048)
						bitmap.compress(Bitmap.CompressFormat.JPEG, 94, bos)
						bos.flush()
						bos.close()
						os.close()
					} catch (e: Throwable) {
						Logger.log("", e)
					}
				}
			}
			return bitmap
		}

		@JvmStatic
		fun calculateInSampleSize(
			origWidth: Int, origHeight: Int, reqWidth: Int, reqHeight: Int
		): Int {
			// Returns 1 when the image already fits the requested box in either orientation; for
			// example, 300x200 fits 240x320.
			if (Math.max(origWidth, origHeight) <= Math.max(reqWidth, reqHeight) &&
			    Math.min(origWidth, origHeight) <= Math.min(reqWidth, reqHeight)) return 1

			val inSampleSize = if (origWidth > origHeight) {
				// Adding 0.5 before rounding turns an exact ratio such as 12.5 into 13, so the
				// base estimate rounds up.
				Math.round(origWidth.toFloat() / reqWidth.toFloat() + 0.5f)
			} else {
				Math.round(origHeight.toFloat() / reqHeight.toFloat() + 0.5f)
			}
			val isThumbnail = Math.max(reqWidth, reqHeight) < 600

			if (inSampleSize < 1) {
				return 1
			}
			else if (inSampleSize > 1) {
				// Divides each side by the sample size with integer division, then compares the
				// decoded pixel count with the requested area. Under 0.5 the sample steps down by
				// two, under 0.8 it steps down by one (larger targets only), and over 2.0 it steps
				// up by one.
				val scaled = (origWidth / inSampleSize * (origHeight / inSampleSize)).toFloat() / (reqWidth * reqHeight).toLong()
				if (scaled < 0.5f) {
					return Math.max(inSampleSize - 2, 1)
				}
				else if (scaled < 0.8f && !isThumbnail) {
					return Math.max(inSampleSize - 1, 1)
				}
				else if (scaled > 2.0f) {
					return inSampleSize + 1
				}
			}
			return inSampleSize
		}

		@JvmStatic
		fun rotateBitmap(bitmap: Bitmap?, rotation: Int): Bitmap? {
			if (bitmap == null)
				return null
			if (rotation != 0) {
				val matrix = Matrix()
				matrix.postRotate(rotation.toFloat())
				return Bitmap.createBitmap(
					bitmap,
					0,
					0,
					bitmap.width,
					bitmap.height,
					matrix,
					true
				)
			}
			return bitmap
		}

		@JvmStatic
		fun rotateBitmapFromExif(bitmap: Bitmap?, orientation: Int): Bitmap? {
			if (bitmap == null)
				return null
			val matrix = Matrix()
			when (orientation) {
				ExifInterface.ORIENTATION_NORMAL -> {
					return bitmap
				}
				ExifInterface.ORIENTATION_ROTATE_90 -> {
					return rotateBitmap(bitmap, 90)
				}
				ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
					matrix.postScale(-1f, 1f);
				}
				ExifInterface.ORIENTATION_ROTATE_180 -> {
					return rotateBitmap(bitmap, 180)
				}
				ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
					matrix.postScale(1f, -1f);
				}
				ExifInterface.ORIENTATION_ROTATE_270 -> {
					return rotateBitmap(bitmap, 270)
				}
				ExifInterface.ORIENTATION_TRANSPOSE -> {
					// Transpose is a 90 degree rotation followed by a horizontal mirror;
					// transverse below uses -90 degrees instead.
					matrix.postRotate(90f); matrix.postScale(-1f, 1f);
				}
				ExifInterface.ORIENTATION_TRANSVERSE -> {
					matrix.postRotate(-90f); matrix.postScale(-1f, 1f);
				}
				else -> return bitmap
			}
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true);
		}

		@JvmStatic
		fun isSingleColor(bitmap: Bitmap): Boolean {
			val width = bitmap.width
			val height = bitmap.height
			val referenceColor = bitmap.getPixel(0, 0)

			for (x in 0 until width) {
				for (y in 0 until height) {
					if (bitmap.getPixel(x, y) != referenceColor) {
						return false
					}
				}
			}
			return true
		}

		@JvmStatic
		fun writeBitmap(bitmap: Bitmap?, file: File, thumbnail: Boolean) {
			if (bitmap != null) {
				file.outputStream().buffered(16384).use {
					val format: Bitmap.CompressFormat
					val quality: Int
					if (thumbnail) {
						format = if (RemoteConfig.bool("storage_webp_thumbnails")) {
							// WEBP_LOSSY exists from API 30; older devices fall back to the
							// deprecated WEBP format.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
							else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
						} else Bitmap.CompressFormat.JPEG
						quality = 80
					} else {
						if (RemoteConfig.bool("storage_webp_lightbox")) {
							format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
							else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
							quality = 85
						} else {
							format = Bitmap.CompressFormat.JPEG
							quality = 92
						}
					}
					if (!bitmap.compress(format, quality, it)) {
						Logger.log("compress failed for ${file.absolutePath}")
						throw IOException("Failed to compress bitmap")
					}
				}
			}
		}

		@JvmStatic
		fun writeBlackFile(outFile: File) {
			// Writes a 30x30 opaque black image in the same format writeBitmap chooses for
			// thumbnails.
			val bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(bitmap)
			val paint = Paint()
			paint.color = Color.BLACK
			canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
			writeBitmap(bitmap, outFile, true)
		}

		@JvmStatic
		@Throws(FileNotFoundException::class, InterruptedException::class)
		fun writeThumbnailForBitmap(context: Context, bitmapFile: File, outFile: File) {
			var bis: BufferedInputStream? = BufferedInputStream(bitmapFile.inputStream())
			try {
				val opts = BitmapFactory.Options()
				opts.inJustDecodeBounds = true
				BitmapFactory.decodeStream(bis, null, opts)
				var tv = false
				if (SharedConstants.isTV(context) || SharedConstants.isTablet(context)) {
					tv = true
				}
				opts.inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, if (tv) 480 else 320, if (tv) 480 else 320)
				opts.inJustDecodeBounds = false
				bis?.closeQuietly()
				bis = BufferedInputStream(bitmapFile.inputStream())
				return runBlocking {
					return@runBlocking launch(Dispatchers.IO) {
						var bitmap = BitmapFactory.decodeStream(bis, null, opts)
						if (bitmap != null) {
							bitmap = centerCropBitmap(bitmap)
							bitmap = resizeBitmap(bitmap, if (tv) 320 else 240, if (tv) 320 else 240)
							writeBitmap(bitmap, outFile, true)
						}
					}.join()
				}
			} finally {
				bis?.closeQuietly()
			}
		}

		/**
		 * Crops the largest centered square without changing scale; for example, 1200x800 yields
		 * 800x800 starting at x=200.
		 */
		fun centerCropBitmap(bitmap: Bitmap): Bitmap {
			val dimension = Math.min(bitmap.width, bitmap.height)
			val scale = Math.max(dimension.toFloat() / bitmap.width, dimension.toFloat() / bitmap.height)

			val scaledWidth = (bitmap.width * scale).toInt()
			val scaledHeight = (bitmap.height * scale).toInt()
			val scale1 = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)

			val startX = (scaledWidth - dimension) / 2
			val startY = (scaledHeight - dimension) / 2
			val centerCroppedBitmap = Bitmap.createBitmap(scale1, startX, startY, dimension, dimension)

			return centerCroppedBitmap
		}

		@JvmStatic
		fun centerCropBitmap(bitmap: Bitmap, targetSize: Int): Bitmap {
			if (bitmap.width <= 0 || bitmap.height <= 0 || targetSize <= 0) {
				Logger.log("Not center-cropping bitmap due to invalid size: ${bitmap.width}x${bitmap.height} -> $targetSize")
				return bitmap
			}
			if (bitmap.width == targetSize && bitmap.height == targetSize) {
				return bitmap
			}

			val size = minOf(bitmap.width, bitmap.height)
			val x = (bitmap.width - size) / 2
			val y = (bitmap.height - size) / 2
			val matrix = Matrix()
			val scale = targetSize.toFloat() / size.toFloat()
			matrix.postScale(scale, scale)

			return Bitmap.createBitmap(bitmap, x, y, size, size, matrix, true)
		}

		@JvmStatic
		fun readBitmap(file: File, thumbnail: Boolean): Bitmap? {
			var bmp: Bitmap? = null
			try {
				try {
					val fis1 = FileInputStream(file.absolutePath)
					val fis = BufferedInputStream(fis1, 8192)
					val opts = BitmapFactory.Options()
					if (!thumbnail) {
						opts.inPreferQualityOverSpeed = true
					}
					bmp = BitmapFactory.decodeStream(fis, null, opts)
					fis.close()
					fis1.close()
				} catch (e: OutOfMemoryError) {
					try {
						System.gc()
						val fis1 = FileInputStream(file.absolutePath)
						val fis = BufferedInputStream(fis1, 8192)
						val opts = BitmapFactory.Options()
						if (!thumbnail) {
							opts.inPreferQualityOverSpeed = true
						}
						bmp = BitmapFactory.decodeStream(fis, null, opts)
						fis.close()
						fis1.close()
					} catch (e: Throwable) {
						Logger.log("Error reading bitmap: " + file.absolutePath + " " + e.localizedMessage)
					}
				}
			} catch (e: Throwable) {
				Logger.log("Error reading bitmap: " + file.absolutePath + " " + e.localizedMessage)
			}
			return bmp
		}
	}
}
