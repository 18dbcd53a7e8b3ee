/*
 * Copies one MediaStore item, identified by its numeric id, into a local file, as one of four
 * things: a square thumbnail, a screen-sized video frame, a raw GIF byte copy or a screen-sized
 * decoded still. downloadBitmap runs the chosen path under a 5000 ms timeout and hands the
 * resulting bitmap to BitmapUtils.writeBitmap. After a non-empty thumbnail write, it deletes older
 * thumbnail files for the same id. getThumbnailSize picks the tile edge, and getThumbnailFilename
 * puts that edge and a version number into the name, so isCurrentThumbnailFilename can reject
 * files made under another size or version.
 */
package com.bravazo.sharedlibrary

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

import kotlin.math.max

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LoadLocalBitmap {
    companion object {
        private const val TV_THUMBNAIL_SIZE = 256
        private const val UHD_TV_THUMBNAIL_SIZE = 512
        private const val SMALL_TV_THUMBNAIL_SIZE = 192
        private const val PHONE_THUMBNAIL_SIZE = 256
        private const val TABLET_THUMBNAIL_SIZE = 320
        private const val SMALL_TABLET_THUMBNAIL_SIZE = 288
        /**
         * Changing this number changes every generated thumbnail name, so
         * isCurrentThumbnailFilename rejects older files and deleteStaleThumbnailFiles removes
         * them once a new thumbnail for that id is written.
         */
        private const val LOCAL_THUMBNAIL_VERSION = 2
        /**
         * Provider thumbnails are requested at this multiple of the tile edge so the later center
         * crop has spare pixels; for example, a 256 tile requests 512x512.
         */
        private const val PROVIDER_DECODE_MULTIPLIER = 2
        private const val FALLBACK_VIDEO_THUMBNAIL_SIZE = 300

        @JvmStatic
        fun getThumbnailSize(context: Context): Int {
            val metrics = context.resources.displayMetrics
            // Taking the longer edge makes the result the same in portrait and landscape.
            val longestEdge = max(metrics.widthPixels, metrics.heightPixels)
            return when {
                SharedConstants.isTV(context) -> when {
                    longestEdge >= 3000 -> UHD_TV_THUMBNAIL_SIZE
                    longestEdge >= 1600 -> TV_THUMBNAIL_SIZE
                    else -> SMALL_TV_THUMBNAIL_SIZE
                }
                SharedConstants.isTablet(context) -> when {
                    longestEdge >= 1600 -> TABLET_THUMBNAIL_SIZE
                    else -> SMALL_TABLET_THUMBNAIL_SIZE
                }
                else -> PHONE_THUMBNAIL_SIZE
            }
        }

        @JvmStatic
        fun getThumbnailFilename(id: String): String {
            val thumbnailSize = SharedConstants.APPLICATION_CONTEXT
                ?.let(::getThumbnailSize)
                ?: PHONE_THUMBNAIL_SIZE
            return "$id-Ti-v$LOCAL_THUMBNAIL_VERSION-$thumbnailSize.jpg"
        }

        @JvmStatic
        fun isCurrentThumbnailFilename(filename: String): Boolean {
            // An empty id yields only the suffix "-Ti-v2-<size>.jpg", so any name ending in it
            // counts as current, whatever its id.
            return filename.endsWith(getThumbnailFilename(""))
        }

        // Load from local store
        @JvmStatic
        fun downloadBitmap(
            context: Context, id: Long, file: File,
            thumbnail: Boolean, video: Boolean, gif: Boolean
        ) {
            // Returns nothing and never throws; success shows only as the written file, and every
            // throwable is caught below.
            try {
                runBlocking {
                    withTimeout(5000L) {
                        var bimatp: Bitmap? = null
                        // One Options object serves both the bounds pass and the real decode, and
                        // it is also passed to the pre-Q MediaStore thumbnail calls.
                        val options = BitmapFactory.Options()
                        val contentResolver = context.contentResolver
                        try {
                            if (thumbnail) {
                                val thumbnailSize = getThumbnailSize(context)
                                // On TV, with the remote flag on, still images are decoded from
                                // the original file rather than taken from the provider's
                                // thumbnail.
                                if (SharedConstants.isTV(context)
                                    && RemoteConfig.bool("handle_local_thumbnails")
                                    && !video
                                ) {
                                    val uriString = "${PhotoUtils.IMAGE_URI}/$id"
                                    var inputStream = BufferedInputStream(
                                        contentResolver.openInputStream(Uri.parse(uriString))
                                    )
                                    // The bounds-only pass reads the dimensions without allocating
                                    // pixels. It consumes the stream, which is why a fresh stream
                                    // is opened for the real decode.
                                    options.inJustDecodeBounds = true
                                    BitmapFactory.decodeStream(inputStream, null, options)
                                    inputStream.close()

                                    // Zero or negative dimensions mean the image could not be
                                    // read; bimatp then stays null, and no decode is attempted.
                                    if (options.outWidth > 0 && options.outHeight > 0) {
                                        inputStream = BufferedInputStream(
                                            contentResolver.openInputStream(Uri.parse(uriString))
                                        )
                                        options.inJustDecodeBounds = false
                                        // Example: 4000x3000 with a 256 tile gives 8, so the image
                                        // decodes at 500x375, and both sides still cover the tile
                                        // for the crop.
                                        options.inSampleSize = calculateCenterCropInSampleSize(
                                            options.outWidth,
                                            options.outHeight,
                                            thumbnailSize
                                        )
                                        bimatp = BitmapFactory.decodeStream(
                                            inputStream,
                                            null,
                                            options
                                        )
                                        inputStream.close()
                                    }

                                    // Rotation is applied to the decoded tile, and the unrotated
                                    // copy is recycled inside rotateThumbnailBitmap.
                                    if (bimatp != null) {
                                        bimatp = rotateThumbnailBitmap(
                                            bimatp,
                                            getOrientation(contentResolver, id)
                                        )
                                    }
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    val cancellationSignal = CancellationSignal()
                                    // On Android Q and later, the provider builds the thumbnail;
                                    // the video flag chooses between the video and image tables
                                    // for the URI.
                                    bimatp = context.contentResolver.loadThumbnail(
                                        Uri.parse(
                                            "${if (video) PhotoUtils.VIDEO_URI else PhotoUtils.IMAGE_URI}/$id"
                                        ),
                                        Size(
                                            thumbnailSize * PROVIDER_DECODE_MULTIPLIER,
                                            thumbnailSize * PROVIDER_DECODE_MULTIPLIER
                                        ),
                                        cancellationSignal
                                    )
                                } else {
                                    // Before Q, the image mini thumbnail is tried first, then the
                                    // video thumbnail for the same id.
                                    bimatp =
                                        MediaStore.Images.Thumbnails.getThumbnail(
                                            contentResolver,
                                            id,
                                            MediaStore.Images.Thumbnails.MINI_KIND,
                                            options
                                        ) ?: MediaStore.Video.Thumbnails.getThumbnail(
                                            contentResolver,
                                            id,
                                            MediaStore.Images.Thumbnails.MINI_KIND,
                                            options
                                        )
                                    // The orientation always comes from the images table, so an id
                                    // found only as a video reads orientation 0 (see
                                    // getOrientation).
                                    bimatp =
                                        rotateThumbnailBitmap(bimatp, getOrientation(contentResolver, id))
                                }

                                bimatp?.let {
                                    // Every thumbnail path ends in this square center crop. The
                                    // source is recycled only when the crop returned a different
                                    // object, so a bitmap that is still in use is never freed.
                                    val croppedTile = BitmapUtils.centerCropBitmap(it, thumbnailSize)
                                    if (croppedTile !== it && !it.isRecycled) {
                                        it.recycle()
                                    }
                                    bimatp = croppedTile
                                }
                            }
                            else if (video) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    val cancellationSignal = CancellationSignal()
                                    // A non-thumbnail video is requested at full screen size, not
                                    // at tile size.
                                    bimatp = context.contentResolver.loadThumbnail(
                                        Uri.parse(
                                            "${PhotoUtils.VIDEO_URI}/$id"
                                        ),
                                        Size(
                                            SharedConstants.SCREEN_WIDTH,
                                            SharedConstants.SCREEN_HEIGHT
                                        ),
                                        cancellationSignal
                                    )
                                } else {
                                    bimatp =
                                        MediaStore.Video.Thumbnails.getThumbnail(
                                            contentResolver,
                                            id,
                                            MediaStore.Images.Thumbnails.MINI_KIND,
                                            options
                                        )
                                }
                            }
                            else if (gif) {
                                // GIF bytes are copied unchanged so the animation survives. bimatp
                                // stays null on this path, and the file content comes from this
                                // copy.
                                val inputStream: InputStream = BufferedInputStream(
                                    contentResolver.openInputStream(Uri.parse("${PhotoUtils.IMAGE_URI}/$id"))
                                )
                                val fos = FileOutputStream(file.absolutePath)
                                val bos = BufferedOutputStream(fos, 4096)
                                val data = ByteArray(4096)
                                var count: Int
                                // read returns -1 at the end of the stream; count limits each
                                // write to the bytes actually read into data.
                                while ((inputStream.read(data).also { count = it }) != -1) {
                                    bos.write(data, 0, count)
                                }
                                bos.flush()
                                bos.close()
                                fos.close()
                                inputStream.close()
                            }
                            else {
                                var inputStream = BufferedInputStream(
                                    contentResolver.openInputStream(Uri.parse("${PhotoUtils.IMAGE_URI}/$id"))
                                )
                                options.inJustDecodeBounds = true
                                BitmapFactory.decodeStream(inputStream, null, options)
                                inputStream.close()

                                if (options.outWidth > 0 && options.outHeight > 0) {
                                    inputStream = BufferedInputStream(
                                        contentResolver.openInputStream(Uri.parse("${PhotoUtils.IMAGE_URI}/$id"))
                                    )
                                    options.inJustDecodeBounds = false
                                    // The target is the screen size plus SCREEN_SIZE_ADDITION, so
                                    // the sample size keeps the decode at least that large before
                                    // the exact resize below.
                                    options.inSampleSize = BitmapUtils.calculateInSampleSize(
                                        options.outWidth,
                                        options.outHeight,
                                        SharedConstants.SCREEN_WIDTH + BitmapUtils.SCREEN_SIZE_ADDITION,
                                        SharedConstants.SCREEN_HEIGHT + BitmapUtils.SCREEN_SIZE_ADDITION
                                    )
                                    bimatp = BitmapFactory.decodeStream(
                                        inputStream,
                                        null,
                                        options
                                    )
                                    inputStream.close()
                                }

                                if (bimatp != null) {
                                    // The image is resized to the screen first and then rotated,
                                    // with the orientation read from the images table.
                                    bimatp = BitmapUtils.resizeBitmap(
                                        bimatp!!,
                                        SharedConstants.SCREEN_WIDTH,
                                        SharedConstants.SCREEN_HEIGHT
                                    )
                                    bimatp = BitmapUtils.rotateBitmap(
                                        bimatp,
                                        getOrientation(contentResolver, id)
                                    )
                                }
                            }
                        } catch (e: FileNotFoundException) {
                            // Thumbnails have no fallback; the outer handler ignores this
                            if (thumbnail) {
                                throw e
                            }
                            // Fall back to the provider's video thumbnail
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val cancellationSignal = CancellationSignal()
                                // A non-thumbnail request that hits FileNotFoundException is
                                // retried as the video table's thumbnail for the same id, at
                                // 300x300. An id requested as an image that is really a video
                                // still yields a frame this way.
                                bimatp = context.contentResolver.loadThumbnail(
                                    Uri.parse(
                                        "${PhotoUtils.VIDEO_URI}/$id"
                                    ),
                                    Size(
                                        FALLBACK_VIDEO_THUMBNAIL_SIZE,
                                        FALLBACK_VIDEO_THUMBNAIL_SIZE
                                    ),
                                    cancellationSignal
                                )
                            }
                            else {
                                bimatp =
                                    MediaStore.Video.Thumbnails.getThumbnail(
                                        contentResolver,
                                        id,
                                        MediaStore.Images.Thumbnails.MINI_KIND,
                                        options
                                    )
                            }
                        }

                        // bimatp can be null here, for example on the GIF path or after a failed
                        // decode.
                        BitmapUtils.writeBitmap(bimatp, file, thumbnail)
                        // Stale copies are removed only after a non-empty write, so a failed write
                        // never deletes the last good thumbnail for the id.
                        if (thumbnail && file.length() > 0) {
                            deleteStaleThumbnailFiles(file, id)
                        }
                    }
                }
            } catch (throwable: Throwable) {
                // A missing file and an interruption are treated as expected outcomes and not
                // logged; every other throwable, including a timeout's cancellation, is logged.
                if (throwable !is FileNotFoundException &&
                    throwable !is InterruptedException
                ) {
                    Logger.log(throwable)
                }
                return
            }
        }

        /**
         * Doubles the sample size while both halved sides still cover the target, so the decoded
         * short side never drops below the crop edge. Example: 1000x600 with target 256 gives 2
         * (500x300), because 4 would give a 250-pixel side.
         */
        private fun calculateCenterCropInSampleSize(
            origWidth: Int,
            origHeight: Int,
            targetSize: Int
        ): Int {
            var inSampleSize = 1
            while (origWidth / (inSampleSize * 2) >= targetSize && origHeight / (inSampleSize * 2) >= targetSize) {
                inSampleSize *= 2
            }
            return inSampleSize
        }

        /**
         * Recycles the input only when rotation produced a different, still-unrecycled bitmap; a
         * null input leaves nothing to recycle.
         */
        private fun rotateThumbnailBitmap(bitmap: Bitmap?, orientation: Int): Bitmap? {
            val rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, orientation)
            if (bitmap != null && rotatedBitmap !== bitmap && !bitmap.isRecycled) {
                bitmap.recycle()
            }
            return rotatedBitmap
        }

        private fun deleteStaleThumbnailFiles(currentFile: File, id: Long) {
            // Without a parent directory, nothing is deleted.
            val dir = currentFile.parentFile ?: return
            val legacyFilename = "${id}-Ti.jpg"
            // The dash after the id keeps id 4 from matching files of id 42, since "42-Ti-v" does
            // not start with "4-Ti-v".
            val versionedPrefix = "${id}-Ti-v"
            // listFiles may return null, and then nothing happens. Each candidate other than the
            // current file is deleted if it has the legacy name or any versioned name, whatever
            // its size or version; the result of delete is ignored.
            dir.listFiles()?.forEach { candidate ->
                if (candidate != currentFile &&
                    (candidate.name == legacyFilename || candidate.name.startsWith(versionedPrefix))
                ) {
                    candidate.delete()
                }
            }
        }

        @JvmStatic
        fun getOrientation(resolver: ContentResolver, id: Long): Int {
            // This always queries the external images table, even for video ids.
            val uri =
                Uri.parse("content://media/external/images/media/$id")
            // A null cursor gives orientation 0.
            val cursor = resolver.query(
                uri,
                arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null
            ) ?: return 0
            try {
                // Zero or several rows also give 0; the finally block closes the cursor even on
                // this early return.
                if (cursor.count != 1) {
                    return 0
                }
                cursor.moveToFirst()
                return cursor.getInt(0)
            } finally {
                cursor.close()
            }
        }
    }
}
