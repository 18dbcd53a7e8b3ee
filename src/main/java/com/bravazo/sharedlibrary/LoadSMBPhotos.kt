/*
 * Lists and reads photos and videos on SMB disk shares, and keeps the saved shares in preferences.
 * The saved shares are stored one per line in a single preference string, and a second preference
 * names the active share by its toString. Album and item maps carry the server, share and login
 * details, so connectionFor can rebuild a connection from a map alone. Every listing and file read
 * goes through connectionCache.share, which reuses or opens one logged-in DiskShare per
 * connection. list turns listEntries' results into JSON item maps, and thumbnails, metadata and
 * video playback all open files through openFile.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File as SmbFile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Photos and videos on network shares (SMB 2/3): the saved shares and the active one, the
 * folders and files of a share as album and photo maps, and reading their bytes. Shares are
 * reached through smbj; one open share is kept per server and share in connectionCache.
 *
 * An item's id is its path inside the share with "/" between folders ("Trips/2020/a.jpg"); the
 * share's top folder is "root". Its url is smb://server/share/path.
 */
class LoadSMBPhotos {

    /** The open shares, one per server and share (SMBConnection's equality). */
    class ConnectionCache {
        /**
         * Only touched inside the synchronized methods below, so while one share is connecting,
         * calls for every other share wait on the same lock.
         */
        private val shares = HashMap<SMBConnection, DiskShare>()

        /** The open share of the connection, connecting and logging in first when there is none. */
        @Synchronized
        fun share(connection: SMBConnection): DiskShare {
            // A cached share whose connection dropped is not reused: it falls through to remove,
            // which closes its session before a new login.
            shares[connection]?.let { if (it.isConnected) return it }
            remove(connection)
            // connect throws on a failed login or a share that is not a disk share; nothing is
            // cached then, so the next call tries again.
            val share = connect(connection)
            shares[connection] = share
            return share
        }

        /** Forgets the connection's share and closes it, so the next use logs in again. */
        @Synchronized
        fun remove(connection: SMBConnection?) {
            // The share is removed from the map before closing, so it is forgotten even if closing
            // fails; a null or unknown connection does nothing.
            val share = shares.remove(connection ?: return) ?: return
            try {
                // Closing the session and then its transport connection ends the whole link to the
                // server, not only this share's tree.
                val session = share.treeConnect.session
                session.close()
                session.connection.close()
            } catch (t: Throwable) {
                // Close errors are logged and swallowed, so callers such as
                // disconnectActiveConnection carry on with their own cleanup.
                Logger.log("SMB close", t)
            }
        }

        @Synchronized
        fun contains(connection: SMBConnection): Boolean = shares.containsKey(connection)
    }

    /** A folder or file of a share: its path in the share, its name, its size and when it was last written. */
    class ShareEntry(val path: String, val name: String, val folder: Boolean, val size: Long, val modified: Long)

    companion object {
        /**
         * The values of PROP_SMBTYPE in item maps; list writes TYPE_FOLDER for folders and
         * TYPE_FILE for files.
         */
        const val PROP_SMBTYPE = "smb_type"
        const val TYPE_CONNECTION = 0
        const val TYPE_FOLDER = 1
        const val TYPE_FILE = 2

        /** The longer side of the thumbnails made from a share's photos and video frames. */
        const val PREVIEW_SIZE = 512

        private const val PROP_URL = "url"
        private const val PREF_CONNECTIONS = "network_connections"
        private const val PREF_ACTIVE = "active_network"

        /**
         * Compared against the lowercased text after the last dot, so "IMG.JPG" counts as a photo
         * and a name with no dot is neither a photo nor a video.
         */
        private val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp", "dng")
        private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "3gp", "mkv", "webm", "avi")

        @JvmField
        val connectionCache = ConnectionCache()

        /**
         * Created on first use and shared by all connections; both the response timeout and the
         * socket timeout are 30 seconds.
         */
        private val client: SMBClient by lazy {
            SMBClient(SmbConfig.builder().withTimeout(30, TimeUnit.SECONDS).withSoTimeout(30, TimeUnit.SECONDS).build())
        }

        /** SMB's port, or the one the system property flickfolio.smb.port names (a server on loopback in tests). */
        private val port: Int get() = Integer.getInteger("flickfolio.smb.port", SMBClient.DEFAULT_PORT)

        private fun connect(connection: SMBConnection): DiskShare {
            val link = try {
                client.connect(connection.server, port)
            } catch (e: IOException) {
                // The name may not resolve where the address found when the share was added still does.
                val address = connection.resolvedAddress
                // With no stored address, or one equal to the server name, a retry would repeat
                // the same attempt, so the original failure is rethrown.
                if (address.isNullOrBlank() || address == connection.server)
                    throw e
                client.connect(address, port)
            }
            try {
                // A blank user logs in anonymously; otherwise the password is passed as a char
                // array together with the stored domain.
                val auth = if (connection.user.isBlank()) AuthenticationContext.anonymous()
                    else AuthenticationContext(connection.user, connection.password.toCharArray(), connection.domain)
                val share = link.authenticate(auth).connectShare(connection.share)
                // Any share type other than DiskShare is refused, with a message naming
                // \\server\share.
                return share as? DiskShare ?: throw IOException("\\\\" + connection.server + "\\" + connection.share + " is not a disk share")
            } catch (t: Throwable) {
                // The link is closed on any failure, including the refusal just above, and the
                // error is then rethrown unchanged.
                link.close()
                throw t
            }
        }

        /** The saved shares, in the order they were added. */
        @JvmStatic
        fun loadSMBConnections(context: Context): List<SMBConnection> {
            val saved = SystemUtils.preferences(context).getString(PREF_CONNECTIONS, null) ?: return emptyList()
            // Lines that fromPreference cannot parse are dropped, so one bad entry does not lose
            // the others.
            return saved.split("\n").mapNotNull { SMBConnection.fromPreference(it) }
        }

        private fun saveConnections(context: Context, connections: List<SMBConnection>) {
            // Rewrites the whole list. apply makes the new value visible to reads at once and
            // writes it to disk in the background.
            SystemUtils.preferences(context).edit().putString(PREF_CONNECTIONS, connections.joinToString("\n") { it.toPreference() }).apply()
        }

        /** The saved share on that server with that name; server and share names ignore case, as on SMB. */
        @JvmStatic
        fun findSMBConnection(context: Context, server: String, share: String): SMBConnection? =
            loadSMBConnections(context).firstOrNull { it.server.equals(server, true) && it.share.equals(share, true) }

        /** The saved share whose id (SMBConnection.toMap's) is given. */
        @JvmStatic
        fun findConnectionById(context: Context, id: String): SMBConnection? =
            loadSMBConnections(context).firstOrNull { it.toMap()[PhotoUtils.PROP_ID] == id }

        /** Saves the share, replacing a saved one on the same server and share. */
        @JvmStatic
        fun addConnection(context: Context, connection: SMBConnection) {
            // Removing equal entries and then appending moves a re-added share to the end of the
            // list and replaces its stored login details.
            saveConnections(context, loadSMBConnections(context).filter { it != connection } + connection)
        }

        @JvmStatic
        fun activeConnection(context: Context): SMBConnection? {
            val active = SystemUtils.preferences(context).getString(PREF_ACTIVE, null) ?: return null
            // The active preference holds the share's toString; if that share is no longer in the
            // saved list, there is no active share.
            return loadSMBConnections(context).firstOrNull { it.toString() == active }
        }

        /**
         * Shows that share on the network tab. Another share starts from its top folder: the tab's
         * starting location named a folder of the share before.
         */
        @JvmStatic
        fun makeActiveConnection(context: Context, connection: SMBConnection) {
            val prefs = SystemUtils.preferences(context)
            // Choosing the share that is already active keeps its starting location.
            if (prefs.getString(PREF_ACTIVE, null) == connection.toString())
                return
            // These are LocalTabHelper's starting location keys for the network tab, built there
            // as "startingLocation" plus the tab name "Network".
            prefs.edit().putString(PREF_ACTIVE, connection.toString())
                .remove("startingLocationNetwork").remove("startingLocationLabelNetwork").remove("startingLocationPathNetwork")
                .apply()
        }

        /**
         * Forgets the active share (its saved entry, its open connection and its cached album list);
         * the first share left, if any, becomes the active one.
         */
        @JvmStatic
        fun disconnectActiveConnection(context: Context) {
            val active = activeConnection(context) ?: return
            connectionCache.remove(active)
            // The album cache file name follows the active_network preference, so the file must be
            // deleted before PREF_ACTIVE changes, or the file named for the next share would be
            // deleted instead.
            context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK))
            val left = loadSMBConnections(context).filter { it != active }
            saveConnections(context, left)
            SystemUtils.preferences(context).edit().remove(PREF_ACTIVE).apply()
            // Because the removed share is no longer active, makeActiveConnection sees a change
            // and also clears the network tab's starting location; with no share left, nothing is
            // active.
            left.firstOrNull()?.let { makeActiveConnection(context, it) }
        }

        /** Adds the active share's details to an album map, so its folder can be listed and its photos read. */
        @JvmStatic
        fun loadIntoAlbumMap(context: Context, map: HashMap<String, Any?>) {
            // Without an active share, the map is left unchanged.
            val connection = activeConnection(context) ?: return
            map[SMBConnection.PROP_SERVER] = connection.server
            map[SMBConnection.PROP_SHARE] = connection.share
            map[SMBConnection.PROP_USER] = connection.user
            map[SMBConnection.PROP_PASSWORD] = connection.password
            map[SMBConnection.PROP_DOMAIN] = connection.domain
            // The optional details are written only when present, so an earlier value in the map
            // is not overwritten with null.
            connection.serverDisplayName?.let { map[SMBConnection.PROP_DISPLAYNAME] = it }
            connection.resolvedAddress?.let { map[SMBConnection.PROP_RESOLVED_ADDRESS] = it }
            // A local type the caller already set is kept.
            if (map[PhotoUtils.PROP_LOCAL_TYPE] == null)
                map[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_NETWORK
        }

        /** The share an item or album map belongs to: a saved share on its server and share, else the details it carries. */
        @JvmStatic
        fun connectionFor(context: Context, map: Map<String, Any?>): SMBConnection {
            // A missing server or share ends in an IOException that names the item's id; a value
            // that is not a String fails the cast instead.
            val server = map[SMBConnection.PROP_SERVER] as String? ?: throw IOException("No network share for " + map[PhotoUtils.PROP_ID])
            val share = map[SMBConnection.PROP_SHARE] as String? ?: throw IOException("No network share for " + map[PhotoUtils.PROP_ID])
            // A saved share takes precedence over the map's own details, so changed login details
            // also apply to items listed before the change. This match is case-sensitive, unlike
            // findSMBConnection's.
            loadSMBConnections(context).firstOrNull { it.server == server && it.share == share }?.let { return it }
            // Otherwise, missing login details become empty strings, and connect logs in
            // anonymously when the user is blank.
            return SMBConnection(server, share, map[SMBConnection.PROP_USER] as String? ?: "", map[SMBConnection.PROP_PASSWORD] as String? ?: "",
                map[SMBConnection.PROP_DOMAIN] as String? ?: "", map[SMBConnection.PROP_DISPLAYNAME] as String?, map[SMBConnection.PROP_RESOLVED_ADDRESS] as String?)
        }

        /**
         * The top folder of the share: its folders as albums, and its photos and videos. Logging in
         * and listing are the test of a new share, so a failure is thrown as it comes. The test
         * share ("testing", "tester") has no server and is empty.
         */
        @JvmStatic
        fun loadAlbums(context: Context, connection: SMBConnection): JSONArray {
            // The check comes before any network call, so the test share never logs in or enters
            // connectionCache.
            if (connection.isTest())
                return JSONArray()
            // The empty path is the share's top folder.
            return list(connection, "")
        }

        /** The folders, photos and videos in an album map's folder. */
        @JvmStatic
        fun getChildren(context: Context, map: Map<String, Any?>): JSONArray {
            val connection = connectionFor(context, map)
            if (connection.isTest())
                return JSONArray()
            // folderPath turns root-like ids into the top folder; the id of a listed folder is
            // already its path inside the share.
            return list(connection, folderPath(map[PhotoUtils.PROP_ID]?.toString()))
        }

        /** The path inside the share of a folder id: the top folder for "root", a blank id or a connection's id. */
        @JvmStatic
        fun folderPath(id: String?): String {
            // folderPath("root") and folderPath("x_root") give "", while "/Trips/2020/" gives
            // "Trips/2020".
            if (id.isNullOrBlank() || id == "root" || id.contains("_root"))
                return ""
            return id.trim('/')
        }

        /** The path as smbj takes it: backslashes between folders. */
        @JvmStatic
        fun smbPath(path: String): String = path.trim('/').replace('/', '\\')

        /**
         * The text after the last dot, lowercased: "a.tar.GZ" gives "gz".
         */
        @JvmStatic
        fun extension(name: String): String = name.substringAfterLast('.', "").lowercase()

        @JvmStatic
        fun isPhoto(name: String): Boolean = extension(name) in PHOTO_EXTENSIONS

        @JvmStatic
        fun isVideo(name: String): Boolean = extension(name) in VIDEO_EXTENSIONS

        /**
         * The entries of a folder: sub-folders and the files whose names pass the filter, without
         * hidden ones and names starting with a dot.
         */
        @JvmStatic
        fun listEntries(connection: SMBConnection, path: String, accept: (String) -> Boolean): List<ShareEntry> {
            val result = ArrayList<ShareEntry>()
            // Each call goes through the cache, so the first listing of a share logs in and later
            // listings reuse that session.
            for (info in connectionCache.share(connection).list(smbPath(path))) {
                val name = info.fileName
                // Both "." and ".." start with a dot, so this also keeps the folder itself and its
                // parent out of the result.
                if (name.startsWith(".") || info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_HIDDEN.value != 0L)
                    continue
                // Folders skip the name filter, so every visible sub-folder is listed, even one
                // holding no photos.
                val folder = info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L
                if (folder || accept(name))
                    // At the top folder the path is "" and an entry's path is just its name;
                    // inside "Trips" a file "a.jpg" gets "Trips/a.jpg". The size is the
                    // end-of-file value, and the time is in epoch milliseconds.
                    result.add(ShareEntry(if (path.isEmpty()) name else "$path/$name", name, folder, info.endOfFile, info.lastWriteTime.toEpochMillis()))
            }
            return result
        }

        private fun list(connection: SMBConnection, path: String): JSONArray {
            val items = JSONArray()
            // Only photo and video names pass the filter, so other files never reach the item
            // maps.
            for (entry in listEntries(connection, path) { isPhoto(it) || isVideo(it) }) {
                val item = JSONObject()
                item.put(PhotoUtils.PROP_ID, entry.path)
                item.put(PhotoUtils.PROP_TITLE, entry.name)
                item.put(PhotoUtils.PROP_NAME, entry.name)
                item.put(PhotoUtils.PROP_FILENAME, entry.name)
                // Any file that is not a video is a photo here, since the filter above lets only
                // photos and videos through.
                item.put(PhotoUtils.PROP_FORMAT, if (entry.folder) "folder" else if (isVideo(entry.name)) "video" else "photo")
                item.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_NETWORK)
                item.put(PROP_SMBTYPE, if (entry.folder) TYPE_FOLDER else TYPE_FILE)
                // Every item records the listed folder's path as its parent.
                item.put(PhotoUtils.PROP_PARENTPATH, path)
                item.put(PhotoUtils.PROP_SIZE, entry.size)
                // The date taken is the file's last write time, in milliseconds.
                item.put(PhotoUtils.PROP_DATE_TAKEN, entry.modified)
                // Each item carries its share's server and name, so connectionFor can find the
                // connection from the item alone.
                item.put(PROP_URL, url(connection, entry.path))
                item.put(SMBConnection.PROP_SERVER, connection.server)
                item.put(SMBConnection.PROP_SHARE, connection.share)
                items.put(item)
            }
            return items
        }

        @JvmStatic
        fun url(connection: SMBConnection, path: String): String =
            "smb://" + connection.server + "/" + Uri.encode(connection.share) + "/" + path.split('/').joinToString("/") { Uri.encode(it) }

        /** Opens a file of the share for reading. */
        @JvmStatic
        fun openFile(connection: SMBConnection, path: String): SmbFile =
            connectionCache.share(connection).openFile(smbPath(path), EnumSet.of(AccessMask.GENERIC_READ), null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null)

        /**
         * Writes the item's photo to the file: as it is on the share, or for a thumbnail decoded at
         * the smallest power-of-two reduction whose longer side is still PREVIEW_SIZE or more (a
         * 1200x800 photo gives 600x400) and written as JPEG.
         */
        @JvmStatic
        fun downloadBitmap(context: Context, map: Map<String, Any?>, storedFile: File, thumbnail: Boolean) {
            val connection = connectionFor(context, map)
            // The item's id is its path inside the share.
            val path = map[PhotoUtils.PROP_ID].toString()
            if (!thumbnail) {
                // The full photo is streamed to the file unchanged; use closes the input, the
                // output and the share file even when copying fails.
                openFile(connection, path).use { file ->
                    FileOutputStream(storedFile).use { out -> file.inputStream.use { it.copyTo(out) } }
                }
                return
            }
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // Decoding only the bounds still consumes the stream, so the full decode below opens
            // the file again.
            openFile(connection, path).use { file -> file.inputStream.use { BitmapFactory.decodeStream(it, null, options) } }
            // A file the decoder cannot read leaves the width or height at -1 or 0, and it is
            // reported with its url.
            if (options.outWidth <= 0 || options.outHeight <= 0)
                throw IOException("Not a photo: " + map[PROP_URL])
            options.inJustDecodeBounds = false
            options.inSampleSize = 1
            // For a 4000x3000 photo: 4000/2=2000 and 4000/4=1000 are both at least 512, so the
            // sample size doubles to 4; 4000/8=500 stops the loop, giving 1000x750. A photo whose
            // longer side is under 1024 is decoded at full size.
            while (maxOf(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PREVIEW_SIZE)
                options.inSampleSize *= 2
            val bitmap = openFile(connection, path).use { file -> file.inputStream.use { BitmapFactory.decodeStream(it, null, options) } }
                ?: throw IOException("Not a photo: " + map[PROP_URL])
            // Every thumbnail is a JPEG at quality 90, whatever the format of the share file.
            FileOutputStream(storedFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bitmap.recycle()
        }

        /** Reads the photo's metadata from the share into the metadata store, once per photo. */
        @JvmStatic
        fun readMetadata(context: Context, map: HashMap<String, Any?>) {
            // Unsupported formats and photos already in the metadata store return before the share
            // is touched; this early return is what keeps the read to once per photo.
            if (!MetaUtils.supportsMetadata(map) || MetaUtils.readPhotoMetadata(context, map) != null)
                return
            try {
                // The metadata is merged back into the map only when writePhotoMetadata returns
                // something.
                openFile(connectionFor(context, map), map[PhotoUtils.PROP_ID].toString()).use { file ->
                    file.inputStream.use { MetaUtils.writePhotoMetadata(context, map, it) }?.let { MetaUtils.mergeMetadata(context, it, map) }
                }
            } catch (t: Throwable) {
                // Failures are logged and not rethrown, so a share error leaves the photo without
                // metadata.
                Logger.log(t)
            }
        }

        /** A player source that reads the item's video from the share, seeking by reading from the wanted offset. */
        @JvmStatic
        fun exoSourceFactory(context: Context, map: Map<String, Any?>): DataSource.Factory {
            val connection = connectionFor(context, map)
            val path = map[PhotoUtils.PROP_ID].toString()
            // connectionFor runs once, when the factory is made, and each source the player asks
            // for gets its own SMBDataSource. The stored url is used when present and rebuilt from
            // the connection and path otherwise.
            return DataSource.Factory { SMBDataSource(connection, path, Uri.parse(map[PROP_URL] as String? ?: url(connection, path))) }
        }
    }

    /**
     * Serves byte ranges of one share file to the player. open checks the requested start against
     * the file size and works out how many bytes to serve, read fetches from an explicit offset,
     * and close releases the file. BaseDataSource(true) marks it as a network source for transfer
     * listeners.
     */
    private class SMBDataSource(val connection: SMBConnection, val path: String, val address: Uri) : BaseDataSource(true) {
        private var file: SmbFile? = null
        private var position = 0L
        /**
         * The number of bytes still to serve; it is LENGTH_UNSET until open runs.
         */
        private var remaining = C.LENGTH_UNSET.toLong()

        override fun open(dataSpec: DataSpec): Long {
            // Listeners get transferInitializing, transferStarted and transferEnded in that order;
            // transferStarted runs only after the file is open and the position has been checked.
            transferInitializing(dataSpec)
            val opened = openFile(connection, path)
            file = opened
            position = dataSpec.position
            val size = opened.fileInformation.standardInformation.endOfFile
            // A start exactly at the end of the file is allowed and serves 0 bytes; a start beyond
            // it is an error.
            if (position > size)
                throw IOException("Position $position past the end of $address")
            // An open-ended request serves the rest of the file: a 1000-byte file opened at 300
            // serves 700 bytes.
            remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else size - position
            transferStarted(dataSpec)
            return remaining
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // A zero-length request returns 0 without a call to the share.
            if (length == 0)
                return 0
            if (remaining == 0L)
                return C.RESULT_END_OF_INPUT
            // Each read names its file offset, so seeking keeps no stream state: position alone
            // decides where the next bytes come from, and no more than remaining is asked for.
            val count = file!!.read(buffer, position, offset, minOf(length.toLong(), remaining).toInt())
            // A file shorter than expected returns 0 or less here, which ends the input even
            // though remaining has not reached zero.
            if (count <= 0)
                return C.RESULT_END_OF_INPUT
            position += count
            remaining -= count
            // The bytes are reported to transfer listeners only after position and remaining have
            // moved.
            bytesTransferred(count)
            return count
        }

        override fun getUri(): Uri = address

        override fun close() {
            val opened = file ?: return
            // Clearing file first makes a second close do nothing, and transferEnded runs even
            // when closing the share file throws.
            file = null
            try {
                opened.close()
            } finally {
                transferEnded()
            }
        }
    }
}
