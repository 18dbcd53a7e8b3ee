package com.bravazo.sharedlibrary

import android.content.ContentUris
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.Executors

/**
 * The slideshow's background music: the chosen source and location (SettingsMusicActivity), the
 * tracks found there, and the player that plays them one after another.
 */
class MusicUtils {
    /** Results of loadTracksAsync, delivered on the main thread. */
    interface TrackLoadCallback {
        fun onTracksLoaded(tracks: List<MusicTrack>)
        fun onError(t: Throwable)
    }

    /**
     * Plays a list of tracks in order (or shuffled, reshuffled at each round), moving on when a
     * track ends or fails, and starting over after the last. A track without a uri is handed to the
     * listener to resolve; it answers with onTrackFailed to skip it. Lives on the main thread.
     */
    class BackgroundPlayer(context: Context, private val listener: Listener) {
        interface Listener {
            fun onTrackNeedsResolution(track: MusicTrack)
        }

        private val player: ExoPlayer = ExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build()
        private var order: List<MusicTrack> = emptyList()
        private var index = 0
        private var shuffle = false
        /** Failures in a row: once every track has failed, the player stops instead of looping. */
        private var failures = 0

        val currentTrack: MusicTrack? get() = order.getOrNull(index)

        init {
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        failures = 0
                        next()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Logger.log("Unable to play " + currentTrack?.uri, error)
                    currentTrack?.let { onTrackFailed(it) }
                }
            })
        }

        fun setTracks(tracks: List<MusicTrack>, shuffle: Boolean, play: Boolean) {
            this.shuffle = shuffle
            order = if (shuffle) tracks.shuffled() else tracks.toList()
            index = 0
            failures = 0
            if (order.isEmpty()) player.stop() else start(play)
        }

        fun next() {
            if (order.isEmpty()) return
            if (++index >= order.size) {
                index = 0
                if (shuffle) order = order.shuffled()
            }
            start(true)
        }

        /** Skips track if it is the one playing. */
        fun onTrackFailed(track: MusicTrack) {
            if (track != currentTrack) return
            if (++failures >= order.size) {
                player.stop()
                return
            }
            next()
        }

        private fun start(play: Boolean) {
            val track = currentTrack ?: return
            val uri = track.uri
            if (uri == null) {
                listener.onTrackNeedsResolution(track)
                return
            }
            player.setMediaItem(MediaItem.fromUri(uri))
            player.prepare()
            player.playWhenReady = play
        }

        fun play() = player.play()

        fun pause() = player.pause()

        /** True while the music is meant to play (also while a track is still loading). */
        fun isPlaying(): Boolean = player.playWhenReady && player.playbackState != Player.STATE_IDLE

        fun stop() = player.stop()

        fun release() = player.release()

        fun setVolume(volume: Float) {
            player.volume = volume
        }
    }

    companion object {
        const val PREF_ENABLED = "slideshowMusic"
        const val PREF_SOURCE = "slideshowMusicSource"
        const val PREF_LOCAL_FOLDERS = "musicLocalFolders"
        const val PREF_LOCATION = "musicLocation"
        const val PREF_TITLE = "musicTitle"
        const val PREF_LOCAL_TITLE = "musicLocation.localTitle"
        const val PREF_REMOTE_ID = "musicRemoteId"
        const val PREF_CONNECTION_ID = "musicLocation.connectionId"
        const val PREF_PATH = "musicLocation.path"
        /** The network source the stored folder belongs to (smb and dlna share the keys above). */
        const val PREF_LOCATION_SOURCE = "musicLocation.source"

        private val executor = Executors.newSingleThreadExecutor()

        /** "none", "local", "smb" or "dlna". */
        @JvmStatic
        fun getSource(context: Context): String =
            SystemUtils.preferences(context).getString(PREF_SOURCE, "none") ?: "none"

        @JvmStatic
        fun isMusicEnabled(context: Context): Boolean =
            SystemUtils.preferences(context).getBoolean(PREF_ENABLED, false) && getSource(context) != "none"

        /** Changes whenever the source or the chosen location changes, so a playing list can be kept or reloaded. */
        @JvmStatic
        fun getSelectionKey(context: Context): String {
            val location = getLocation(context)
            return listOf(getSource(context), location?.id, location?.connectionId, location?.path).joinToString("|")
        }

        /** The chosen location of the current source, or null when none is chosen. */
        @JvmStatic
        fun getLocation(context: Context): MusicLocation? {
            val prefs = SystemUtils.preferences(context)
            return when (val source = getSource(context)) {
                "none" -> null
                "local" -> prefs.getString(PREF_LOCAL_FOLDERS, null)?.takeIf { it.isNotEmpty() }
                    ?.let { MusicLocation(source, it, prefs.getString(PREF_LOCAL_TITLE, "") ?: "") }
                else -> prefs.getString(PREF_LOCATION, null)?.takeIf { prefs.getString(PREF_LOCATION_SOURCE, null) == source }?.let {
                    MusicLocation(source, it, prefs.getString(PREF_TITLE, "") ?: "", prefs.getString(PREF_REMOTE_ID, null),
                        prefs.getString(PREF_CONNECTION_ID, null), prefs.getString(PREF_PATH, null))
                }
            }
        }

        /** Stores location as the chosen one, and its source as the current source. */
        @JvmStatic
        fun saveLocation(context: Context, location: MusicLocation) {
            val editor = SystemUtils.preferences(context).edit()
                .putString(PREF_SOURCE, location.source)
            if (location.source == "local") {
                editor.putString(PREF_LOCAL_FOLDERS, location.id)
                    .putString(PREF_LOCAL_TITLE, location.title)
            } else {
                editor.putString(PREF_LOCATION, location.id)
                    .putString(PREF_TITLE, location.title)
                    .putString(PREF_LOCATION_SOURCE, location.source)
                    .putString(PREF_REMOTE_ID, location.remoteId)
                    .putString(PREF_CONNECTION_ID, location.connectionId)
                    .putString(PREF_PATH, location.path)
            }
            editor.apply()
        }

        @JvmStatic
        fun getSelectedLocalFolderIds(context: Context): Set<String> =
            (SystemUtils.preferences(context).getString(PREF_LOCAL_FOLDERS, null) ?: "")
                .split('\n').filter { it.isNotEmpty() }.toSet()

        /** The device's audio files as (media id, title, file path). */
        private fun localAudio(context: Context): List<Triple<Long, String, String>> {
            val result = ArrayList<Triple<Long, String, String>>()
            @Suppress("DEPRECATION")
            val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA)
            context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)?.use {
                while (it.moveToNext()) {
                    val path = it.getString(2) ?: continue
                    result.add(Triple(it.getLong(0), it.getString(1) ?: File(path).name, path))
                }
            }
            return result
        }

        /** The folders on the device that hold audio files, by name. Reads the media store: call off the main thread. */
        @JvmStatic
        fun getLocalFolders(context: Context): List<MusicFolder> =
            localAudio(context).groupBy { File(it.third).parent ?: "" }
                .map { (dir, tracks) -> MusicFolder(dir, File(dir).name, tracks.size) }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })

        /** The tracks of the chosen local folders, in the order of their file paths. */
        private fun loadLocalTracks(context: Context): List<MusicTrack> {
            val folders = getSelectedLocalFolderIds(context)
            return localAudio(context).filter { File(it.third).parent in folders }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.third })
                .map {
                    MusicTrack(it.first.toString(), it.second,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.first).toString())
                }
        }

        /**
         * Finds the tracks of source's chosen location on a background thread. Only the device's
         * own folders are read here; a network source reports that its server can't be reached.
         */
        @JvmStatic
        fun loadTracksAsync(context: Context, source: String, callback: TrackLoadCallback) {
            val appContext = context.applicationContext
            val main = Handler(Looper.getMainLooper())
            executor.execute {
                try {
                    val tracks = when (source) {
                        "local" -> loadLocalTracks(appContext)
                        "smb" -> throw IllegalStateException(appContext.getString(R.string.music_smb_connection_unavailable))
                        "dlna" -> throw IllegalStateException(appContext.getString(R.string.music_dlna_connection_unavailable))
                        else -> emptyList()
                    }
                    main.post { callback.onTracksLoaded(tracks) }
                } catch (t: Throwable) {
                    main.post { callback.onError(t) }
                }
            }
        }
    }
}
