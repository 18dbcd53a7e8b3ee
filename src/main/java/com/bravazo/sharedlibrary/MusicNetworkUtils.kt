package com.bravazo.sharedlibrary

import android.content.Context

import java.io.IOException

/**
 * The folders and tracks that the music folder browser lists from the active network share
 * ("smb") or DLNA server ("dlna").
 */
class MusicNetworkUtils {
    companion object {
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "aif", "aiff")

        @JvmStatic
        fun isAudio(name: String): Boolean = LoadSMBPhotos.extension(name) in AUDIO_EXTENSIONS

        /** The top folder of the active share or server of the source, or null without one. */
        @JvmStatic
        fun activeServerRoot(context: Context, source: String): MusicBrowserEntry? {
            return when (source) {
                "smb" -> LoadSMBPhotos.activeConnection(context)?.let {
                    MusicBrowserEntry(it.toMap()[PhotoUtils.PROP_ID] as String, "", it.toDisplayName(), "", true)
                }
                "dlna" -> DLNALoadMedia.activeServer(context)?.let {
                    MusicBrowserEntry(it.id, DLNALoadMedia.ROOT_FOLDER, it.name, "", true)
                }
                else -> null
            }
        }

        /** The sub-folders and audio files of a folder of a saved share: folders first, each part in natural order. */
        @JvmStatic
        @Throws(IOException::class)
        fun listSmbFolder(context: Context, connectionId: String, path: String): List<MusicBrowserEntry> {
            val connection = LoadSMBPhotos.findConnectionById(context, connectionId)
                ?: throw IOException(context.getString(R.string.music_smb_connection_unavailable))
            val folder = LoadSMBPhotos.folderPath(path)
            val sort = NASort(false)
            return LoadSMBPhotos.listEntries(connection, folder) { isAudio(it) }
                .map { MusicBrowserEntry(connectionId, it.path, it.name, it.path, it.folder) }
                .sortedWith(compareBy<MusicBrowserEntry> { !it.folder }.thenComparator { a, b -> sort.compare(a.title, b.title) })
        }

        /**
         * The sub-folders and audio tracks of a folder of a saved DLNA server, in the server's
         * order; a track's path is its address on the server.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun listDlnaFolder(context: Context, connectionId: String, id: String, title: String): List<MusicBrowserEntry> {
            val server = DLNALoadMedia.findServer(context, connectionId)
                ?: throw IOException(context.getString(R.string.music_dlna_connection_unavailable))
            Logger.log("DLNA music folder $title ($id) on ${server.name}")
            return DLNALoadMedia.browse(server, id)
                .filter { it.container || it.upnpClass.startsWith("object.item.audioItem") || it.mimeType?.startsWith("audio/") == true }
                .map { MusicBrowserEntry(connectionId, it.id, it.title, if (it.container) "" else it.url, it.container) }
        }
    }
}
