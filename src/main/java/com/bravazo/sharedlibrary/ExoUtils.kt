/*
 * Keeps one spare ExoPlayer, built on the main looper with its own allocator; nextExoPlayer hands
 * it out and the next directInitPool or startPreload builds another. Preloads are
 * PreloadMediaSources built against that spare player's track selector, renderer capabilities and
 * allocator, and stored by image key. Taking the player drops them all, while getPreload hands one
 * over to the caller. One lazily built SimpleCache serves both the cached sources and the
 * preloads. PRELOAD_IMAGE, PRELOAD_URL and savedPreload decide which preload survives the next
 * startPreload, and the decoder limits are read once to explain renderer failures.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.io.File

/**
 * The video player's plumbing: a pool holding the next ExoPlayer ready to use, the media sources
 * for local, streamed and cached videos, the video cache, and the preload of the slideshow's next
 * video into the pooled player's buffers. Players and preloads live on the main thread.
 */
class ExoUtils {
    companion object {
        /**
         * 512 MiB, used when the remote config gives no positive size.
         */
        private const val DEFAULT_CACHE_BYTES = 512L * 1024 * 1024
        /** A preload stops once this much of the video (in microseconds) is buffered. */
        private const val PRELOAD_US = 15_000_000L

        /**
         * One preload per image key. loaded turns true once PRELOAD_US is buffered or the source
         * is read to its end, and isPreloadHappening() counts only entries still false.
         */
        private class Preload(val key: String, val source: PreloadMediaSource) {
            var loaded = false
        }

        /**
         * Set by initPool; nextExoPlayer dereferences it with !!, so initPool must run before the
         * first nextExoPlayer or it throws.
         */
        private var appContext: Context? = null
        private var pooled: ExoPlayer? = null
        /**
         * The allocator of the pooled player's load control, handed to every preload so their
         * buffers land in that player; it is cleared together with pooled.
         */
        private var pooledAllocator: DefaultAllocator? = null
        private var currentPlayer: ExoPlayer? = null
        private var videoCache: SimpleCache? = null
        /**
         * Image key to preload, in insertion order; starting a key again replaces its entry.
         */
        private val preloads = LinkedHashMap<String, Preload>()
        /**
         * The one key dropPreloads spares on the next startPreload; it is reset when the player is
         * taken, when that preload is handed over, or when all preloads are cleared.
         */
        private var savedPreload: String? = null
        private var maxVideoWidth = 0
        private var maxVideoHeight = 0

        /** The image id of the video preloaded last, and the stream url it was preloaded from. */
        @JvmStatic var PRELOAD_IMAGE: String? = null
        @JvmStatic var PRELOAD_URL: String? = null

        /** Called at app start: the pool builds its first player on the first use. */
        @JvmStatic
        fun initPool(context: Context) {
            appContext = context.applicationContext
        }

        /** Makes sure a player waits in the pool. */
        @JvmStatic
        fun directInitPool(context: Context) {
            initPool(context)
            if (pooled == null) {
                // true trims the allocator's memory on reset; each allocation is 64 KiB.
                val allocator = DefaultAllocator(true, 64 * 1024)
                pooledAllocator = allocator
                // The player runs on the main looper, the same thread the preloads are posted to
                // and load on.
                pooled = ExoPlayer.Builder(appContext!!)
                    .setLoadControl(DefaultLoadControl.Builder().setAllocator(allocator).build())
                    .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(appContext!!))
                    .setLooper(Looper.getMainLooper())
                    .build()
            }
        }

        /**
         * Takes the pooled player (building one if the pool is empty). Preloads not taken by now
         * are dropped: they were built for this player's buffers.
         */
        @JvmStatic
        fun nextExoPlayer(): ExoPlayer {
            // Fills the pool first if needed, so the !! below always finds a player; the pool then
            // stays empty until the next directInitPool or startPreload.
            directInitPool(appContext!!)
            // Even the saved preload goes, since savedPreload is cleared as well.
            dropPreloads(null)
            savedPreload = null
            val player = pooled!!
            pooled = null
            pooledAllocator = null
            return player
        }

        @JvmStatic
        fun makeCurrentExoPlayer(player: ExoPlayer) {
            currentPlayer = player
        }

        @JvmStatic
        fun releaseExoPlayer(context: Context, player: ExoPlayer) {
            // Only the current player is forgotten; releasing any other player leaves
            // currentPlayer unchanged.
            if (currentPlayer === player) currentPlayer = null
            player.release()
        }

        /**
         * Gives 0 × 0 until the player knows the size of the video.
         */
        @JvmStatic
        fun dimensions(player: ExoPlayer): Point = Point(player.videoSize.width, player.videoSize.height)

        @JvmStatic
        @Synchronized
        fun cache(context: Context): Cache {
            // Synchronized so two threads can't each build a SimpleCache; only one may use a
            // folder at a time. The size read on the first call holds for the rest of the process.
            videoCache?.let { return it }
            // A remote size of 0 or below falls back to 512 MiB, and the evictor drops the least
            // recently used bytes beyond the size.
            var bytes = RemoteConfig.number(RemoteConfig.VIDEO_CACHE_SIZE)
            if (bytes <= 0) bytes = DEFAULT_CACHE_BYTES
            val cache = SimpleCache(File(context.cacheDir, "video"), LeastRecentlyUsedCacheEvictor(bytes),
                StandaloneDatabaseProvider(context.applicationContext))
            videoCache = cache
            return cache
        }

        /**
         * Reads http(s) through the HTTP factory and schemes such as file: and content: directly;
         * redirects between http and https are followed.
         */
        private fun httpFactory(context: Context): DataSource.Factory =
            DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))

        /**
         * Reads from the cache first and fills it from the network. If reading the cache fails,
         * the rest of that request goes to the network.
         */
        private fun cachedFactory(context: Context): DataSource.Factory =
            CacheDataSource.Factory().setCache(cache(context)).setUpstreamDataSourceFactory(httpFactory(context))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        /** A file on the device (file: or content: url). */
        @JvmStatic
        fun localMediaSource(context: Context, url: String): MediaSource =
            ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context)).createMediaSource(MediaItem.fromUri(Uri.parse(url)))

        @JvmStatic
        fun uncachedMediaSource(context: Context, url: String): MediaSource =
            ProgressiveMediaSource.Factory(httpFactory(context)).createMediaSource(MediaItem.fromUri(Uri.parse(url)))

        /** Streams through the video cache, where the bytes are kept under cacheKey whatever the url. */
        @JvmStatic
        fun cachedMediaSource(context: Context, url: String, cacheKey: String): MediaSource =
            ProgressiveMediaSource.Factory(cachedFactory(context))
                .createMediaSource(MediaItem.Builder().setUri(url).setCustomCacheKey(cacheKey).build())

        /**
         * Starts buffering the video of image key from url into the pooled player's buffers, so the
         * slideshow's next video starts at once; through the video cache unless cacheKey is null.
         * Runs on the main thread. Any earlier preload is dropped, except the one saveLastPreload kept.
         */
        @JvmStatic
        fun startPreload(context: Context, key: String, url: String, cacheKey: String?) {
            // Posted even when called on the main thread, so it runs after the current message and
            // after earlier posts, in call order.
            Handler(Looper.getMainLooper()).post {
                directInitPool(context)
                val player = pooled!!
                // Releases every earlier preload except the saved one, so at most two preloads
                // share the pooled allocator at once.
                dropPreloads(savedPreload)
                // Always continues through preparation and track selection, then keeps loading
                // until PRELOAD_US is buffered.
                val control = object : PreloadMediaSource.PreloadControl {
                    override fun onSourcePrepared(source: PreloadMediaSource) = true
                    override fun onTracksSelected(source: PreloadMediaSource) = true
                    override fun onContinueLoadingRequested(source: PreloadMediaSource, bufferedPositionUs: Long): Boolean {
                        // With PRELOAD_US at 15 000 000, loading goes on at 14 900 000 µs buffered
                        // and stops at 15 000 000, marking the preload loaded.
                        if (bufferedPositionUs < PRELOAD_US) return true
                        preloads[key]?.loaded = true
                        return false
                    }
                    override fun onUsedByPlayer(source: PreloadMediaSource) {}
                    override fun onLoadedToTheEndOfSource(source: PreloadMediaSource) {
                        preloads[key]?.loaded = true
                    }
                    // Removes the map entry only while it still holds this source, so a newer
                    // preload under the same key survives; the failed source is released either
                    // way.
                    override fun onPreloadError(error: PreloadException, source: PreloadMediaSource) {
                        Logger.log("Preload failed for $key", error)
                        if (preloads[key]?.source === source) preloads.remove(key)
                        source.releasePreloadMediaSource()
                    }
                }
                // A null cacheKey reads straight from the network, bypassing the video cache.
                val upstream = ProgressiveMediaSource.Factory(if (cacheKey != null) cachedFactory(context) else httpFactory(context))
                // Tracks are chosen with the pooled player's renderers and selector, so what is
                // buffered matches what that player will play.
                val capabilities = Array(player.rendererCount) { player.getRenderer(it).capabilities }
                // The pooled player's allocator is passed here, which is why nextExoPlayer drops
                // the preloads nobody took.
                val source = PreloadMediaSource.Factory(upstream, control, player.trackSelector!!,
                    DefaultBandwidthMeter.getSingletonInstance(context.applicationContext), capabilities,
                    pooledAllocator!!, Looper.getMainLooper())
                    .createMediaSource(MediaItem.Builder().setUri(url).setCustomCacheKey(cacheKey).build())
                preloads[key] = Preload(key, source)
                PRELOAD_IMAGE = key
                PRELOAD_URL = url
                // Starts preparing from position 0, in microseconds.
                source.preload(0)
            }
        }

        /** Hands over the preloaded source of image key (the caller releases it), or null. */
        @JvmStatic
        fun getPreload(key: String): MediaSource? {
            // Handing over the saved preload clears the mark, so the next startPreload drops
            // nothing on its account.
            if (key == savedPreload) savedPreload = null
            return preloads.remove(key)?.source
        }

        /** True while image key has a preload, running or done. */
        @JvmStatic
        fun isPreloadHappening(key: String): Boolean = preloads.containsKey(key)

        /** True while some preload is still loading. */
        @JvmStatic
        fun isPreloadHappening(): Boolean = preloads.values.any { !it.loaded }

        /** Keeps the latest preload when the next one starts (the user may swipe back to it). */
        @JvmStatic
        fun saveLastPreload() {
            // Only a key that still has a preload is saved; otherwise savedPreload becomes null
            // and the next startPreload drops every preload.
            savedPreload = PRELOAD_IMAGE?.takeIf { preloads.containsKey(it) }
        }

        /**
         * Releases every preload, the saved one included, and forgets the last preloaded image and
         * url.
         */
        @JvmStatic
        fun clearPreloads() {
            dropPreloads(null)
            savedPreload = null
            PRELOAD_IMAGE = null
            PRELOAD_URL = null
        }

        private fun dropPreloads(keep: String?) {
            // Goes through the iterator so entries can be removed during the walk.
            val it = preloads.values.iterator()
            while (it.hasNext()) {
                val preload = it.next()
                // Keys are never null, so a null keep spares nothing.
                if (preload.key == keep) continue
                preload.source.releasePreloadMediaSource()
                it.remove()
            }
        }

        /** Reads once the largest video size the device's H.264 decoder plays (diagnosticMessage). */
        @JvmStatic
        fun loadCapabilities() {
            // A positive width means the limits were already read. A failure or a missing decoder
            // leaves it at 0, so the next call tries again.
            if (maxVideoWidth > 0) return
            try {
                // The two false arguments ask for a decoder that is neither secure nor tunneled.
                val sizes = MediaCodecUtil.getDecoderInfo(MimeTypes.VIDEO_H264, false, false)
                    ?.capabilities?.videoCapabilities ?: return
                // The upper ends of the supported ranges; if they are 1920 and 1080, the limit
                // reads 1920×1080.
                maxVideoWidth = sizes.supportedWidths.upper
                maxVideoHeight = sizes.supportedHeights.upper
            } catch (t: Throwable) {
                Logger.log("", t)
            }
        }

        /** The text shown when a video's decoder fails: its size against the device's limit when known. */
        @JvmStatic
        fun diagnosticMessage(context: Context, e: ExoPlaybackException): String {
            loadCapabilities()
            // Only renderer failures carry the format being decoded.
            val format = if (e.type == ExoPlaybackException.TYPE_RENDERER) e.rendererFormat else null
            // Sides are compared whatever the orientation: long against long, short against short.
            // A 3840×2160 video on a 1920×1080 limit fails (3840 > 1920), while a 1080×1920
            // portrait video passes, since 1920 ≤ 1920 and 1080 ≤ 1080.
            if (format != null && format.width > 0 && maxVideoWidth > 0 &&
                (maxOf(format.width, format.height) > maxOf(maxVideoWidth, maxVideoHeight) ||
                    minOf(format.width, format.height) > minOf(maxVideoWidth, maxVideoHeight))
            ) {
                return context.getString(R.string.video_playback_nocapabilities_resolution,
                    "${format.width}×${format.height}", "${maxVideoWidth}×${maxVideoHeight}")
            }
            // The generic message covers an unknown size, an unknown limit and a video that fits.
            return context.getString(R.string.error_exceeds_capabilities)
        }
    }
}
