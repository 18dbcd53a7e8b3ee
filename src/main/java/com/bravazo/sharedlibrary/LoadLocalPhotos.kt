/*
 * Turns device media into JSON for display and performs delete, rename and metadata work on it
 * through the platform media store. loadPhotos and loadPhotosForRoot build media-store cursors
 * with query or queryStorage and hand them to addPhotos, which turns each row into a LocalPhoto
 * JSON object; for tree-based storage, album entries are appended after the media. delete, rename
 * and deleteMultiple may launch a system consent dialog from the passed Activity with request code
 * 781 and return false while the user has not yet answered. Folder renames either move each media
 * item by rewriting its relative path or rename the directory on disk, then rewrite the album
 * map's id, bucket and name keys.
 */
package com.bravazo.sharedlibrary

import android.Manifest
import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.Images
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Video

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale

import kotlin.jvm.JvmStatic

import okhttp3.internal.closeQuietly

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless holder: every entry point lives in the companion object and works only on the context,
 * maps and cursors it is given.
 */
class LoadLocalPhotos {
    /**
     * One media row inside a folder being renamed: content uri, absolute file path, file name and
     * the volume-relative folder path, which may be null.
     */
    private data class AlbumMediaEntry(
        val uri: Uri,
        val path: String,
        val displayName: String,
        val relativePath: String?
    )

    companion object {
        /**
         * addPhotos looks columns up by name, so the order here can change freely;
         * albumMediaEntries uses its own projection read by position.
         */
        private val PROJECTION_BUCKET =
            arrayOf(
                MediaColumns._ID,
                FileColumns.MEDIA_TYPE,
                MediaColumns.DATE_MODIFIED,
                Images.Media.DATE_TAKEN,
                MediaColumns.DATE_ADDED,
                MediaColumns.DATA,
                MediaColumns.DISPLAY_NAME,
                MediaColumns.SIZE,
                Video.VideoColumns.DURATION,
                MediaColumns.BUCKET_ID
            )

        /**
         * Returns the image and video entries of one album, plus any tree albums under it when the
         * active storage uses a tree. The bucket comes from the bucket key or, failing that, is
         * parsed from the id.
         */
        @JvmStatic
        fun loadPhotos(
            context: Context,
            parent: HashMap<String, Any?>
        ): JSONArray {
            val images = JSONArray()
            var bucketId = parent[PhotoUtils.PROP_BUCKET] as String?
            Logger.log("load local photos: $bucketId")
            // No bucket key, so the id must be present: a cast failure on a missing id throws
            // instead of returning an empty array.
            if (bucketId == null) {
                val id = parent[PhotoUtils.PROP_ID] as String
                Logger.log("bucket was null, using id $id")
                // Any of these root ids switches to the whole-storage listing and skips the
                // tree-album step below.
                if (id.contains("_root") || id == "/" || id == "root") {
                    return loadPhotosForRoot(context)
                }
                // Id pieces map to a bucket as in "local2.album.12345" giving "12345", or
                // "local2.album.tree.X" giving "tree.X". Any other piece count leaves the bucket
                // null, so no media query runs.
                val pieces = id.split('.')
                if (pieces.size == 3) {
                    bucketId = pieces[2]
                }
                if (pieces.size == 4) {
                    bucketId = pieces[2] + "." + pieces[3]
                }
            }

            // Tree buckets are not media-store bucket ids; their content comes only from the
            // tree-album lookup that follows.
            if (bucketId != null && !bucketId.startsWith("tree.")) { //handle tree specially below
                val query =
                    query(context, MediaStore.Files.getContentUri("external"), PROJECTION_BUCKET, bucketId)
                addPhotos(query, images)
            }

            Logger.log("Loaded " + images.length() + " local photos")
            val root = LoadLocalAlbums.activeStorage(context)

            // Tree albums are added after the media rows, so callers see photos first and folders
            // last in the same array.
            if (root != null && LoadLocalAlbums.useTree(context, root)) {
                var title = parent[PhotoUtils.PROP_TITLE] as String?
                var path = parent[PhotoUtils.PROP_PARENTPATH] as String?
                if (path == null && parent[PhotoUtils.PROP_TITLE] == null) {
                    Logger.log("Parent path and title are null, attempting recovery from starting location")
                    val id = parent[PhotoUtils.PROP_ID] as String
                    path = LocalTabHelper.getParentPath(context, id)
                    if (path != null) {
                        title = LocalTabHelper.getLocalStartingLocationTitle(context, "")
                    }
                    Logger.log("recovered: $path title: $title")
                }
                // The album id is the parent path, or the storage root when no path is known,
                // joined with the title and uri-encoded behind "tree.".
                val albumId = "tree." + Uri.encode("${path ?: root}${File.separator}$title")
                val treeAlbums = LoadLocalAlbums.getTreeAlbums(context, albumId)
                Logger.log("Loaded " + treeAlbums.length() + " tree albums for " + albumId)
                for (i in 0 until treeAlbums.length()) {
                    images.put(treeAlbums[i])
                }
            }

            return images
        }

        /**
         * With no active storage the result is an empty array. Otherwise it is every image and
         * video on the device for the all-storage root, or only those lying directly in the root
         * folder.
         */
        @JvmStatic
        fun loadPhotosForRoot(context: Context): JSONArray {
            val root = LoadLocalAlbums.activeStorage(context)
            if (root != null) {
                val images = JSONArray()
                if (LoadLocalAlbums.isAllLocalStorage(root)) {
                    // Loading all local storage - load every photo on the device
                    val query =
                        query(context, MediaStore.Files.getContentUri("external"), PROJECTION_BUCKET, null)
                    addPhotos(query, images)
                } else {
                    val query =
                        queryStorage(context, MediaStore.Files.getContentUri("external"), PROJECTION_BUCKET, root)
                    addPhotos(query, images)
                }
                return images
            }
            return JSONArray()
        }

        /**
         * Builds an AND-joined selection that always limits rows to images and videos and adds a
         * bucket filter only when a bucket is given; a null bucket therefore lists the whole
         * device. Rows come newest first by date taken.
         */
        @JvmStatic
        private fun query(
            context: Context,
            baseUri: Uri,
            projection: Array<String>,
            bucketId: String?
        ): Cursor? {
            val contentResolver = context.contentResolver
            val selection = mutableListOf<String>()
            val args = mutableListOf<String>()
            if (bucketId != null) {
                selection.add("${MediaColumns.BUCKET_ID}=?")
                args.add(bucketId)
            }
            selection.add("(${FileColumns.MEDIA_TYPE}=? OR ${FileColumns.MEDIA_TYPE}=?)")
            args.add(FileColumns.MEDIA_TYPE_IMAGE.toString())
            args.add(FileColumns.MEDIA_TYPE_VIDEO.toString())
            val query =
                contentResolver.query(baseUri, projection, selection.joinToString(" AND "), args.toTypedArray(), "${Images.Media.DATE_TAKEN} DESC")
            return query

        }

        /**
         * Selects images and videos whose file path lies directly inside dir. With dir
         * "/sdcard/DCIM", "/sdcard/DCIM/a.jpg" matches the first pattern, while
         * "/sdcard/DCIM/Cam/b.jpg" also matches the NOT LIKE pattern and is dropped. No sort order
         * is passed, so row order is left to the provider.
         */
        @JvmStatic
        private fun queryStorage(
            context: Context,
            baseUri: Uri,
            projection: Array<String>,
            dir: String
        ): Cursor? {
            val contentResolver = context.contentResolver
            val query = contentResolver.query(
                baseUri,
                projection,
                "${MediaColumns.DATA} LIKE ? AND ${MediaColumns.DATA} NOT LIKE ? AND (${FileColumns.MEDIA_TYPE}=${FileColumns.MEDIA_TYPE_IMAGE} OR ${FileColumns.MEDIA_TYPE}=${FileColumns.MEDIA_TYPE_VIDEO})",
                arrayOf(dir + File.separator + "%", dir + File.separator + "%" + File.separator + "%"),
                null
            )
            return query
        }

        /**
         * Appends one JSON object per usable row to images, in cursor order. The cursor is always
         * closed here, including when it is empty or a row throws, so callers must not reuse it.
         */
        @JvmStatic
        private fun addPhotos(
            cursor: Cursor?,
            images: JSONArray
        ) {
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT)
                // The count check means an empty cursor adds nothing and never enters the do-while
                // body.
                if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndex(MediaColumns._ID)
                    val mediaTypeColumn = cursor.getColumnIndex(FileColumns.MEDIA_TYPE)
                    val dateModifiedColumn = cursor.getColumnIndex(MediaColumns.DATE_MODIFIED)
                    val dateTakenColumn = cursor.getColumnIndex(Images.Media.DATE_TAKEN)
                    val dateAddedColumn = cursor.getColumnIndex(MediaColumns.DATE_ADDED)
                    val dataColumn = cursor.getColumnIndex(MediaColumns.DATA)
                    val displayNameColumn = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME)
                    val bucketIdColumn = cursor.getColumnIndex(MediaColumns.BUCKET_ID)
                    val sizeIdColumn = cursor.getColumnIndex(MediaColumns.SIZE)
                    val durationIdColumn = cursor.getColumnIndex(Video.VideoColumns.DURATION)
                    do {
                        val id = cursor.getLong(idColumn)
                        val mediaType = cursor.getInt(mediaTypeColumn)
                        val bucket = cursor.getString(bucketIdColumn)

                        // The stored modified time is in seconds while date taken is in
                        // milliseconds; multiplying puts both on one scale.
                        val modifiedDate = cursor.getLong(dateModifiedColumn) * 1000

                        // use date modified for date taken when date taken is later
                        var dateAdded = cursor.getLong(dateTakenColumn)
                        if (modifiedDate != 0L && dateAdded > modifiedDate) {
                            dateAdded = modifiedDate
                        }

                        val data = if (cursor.isNull(dataColumn)) null else cursor.getString(dataColumn)
                        var displayName = cursor.getString(displayNameColumn)
                        val size = cursor.getLong(sizeIdColumn)
                        // Inside a do-while, continue still runs cursor.moveToNext(), so skipped
                        // rows do not end the loop early.
                        if (size == 0L) {
                            Logger.log("Skipping file of 0 size")
                            continue
                        }
                        val isVideo = mediaType == FileColumns.MEDIA_TYPE_VIDEO
                        // Images keep a duration of 0; only video rows read the duration column.
                        var duration: Long = 0
                        if (isVideo) {
                            duration = cursor.getLong(durationIdColumn)
                        }
                        // With the parseFilename preference on, a date found in a name of at least
                        // 14 characters replaces the date taken. Any parse error is logged and the
                        // cursor date is kept.
                        if (displayName != null && preferences.getBoolean("parseFilename", false)) {
                            try {
                                if (displayName.length >= 14) {
                                    val dateTimeFromFilename = StringUtils.extractDateTimeFromFilename(displayName)
                                    if (dateTimeFromFilename != null) {
                                        dateAdded = dateTimeFromFilename.time
                                    }
                                }
                            } catch (e: Throwable) {
                                Logger.log(e)
                            }
                        }
                        val photo = LocalPhoto(id, bucket, modifiedDate, dateAdded, displayName, size, isVideo, duration, data)
                        val jsonPhoto = JSONObject()
                        LocalPhoto.toJSON(photo, jsonPhoto)
                        images.put(jsonPhoto)
                    } while (cursor.moveToNext())
                }
            } finally {
                cursor?.close()
            }
        }

        /**
         * Returns the size column of the single row behind uri, or 0 when the query yields no
         * cursor or anything other than exactly one row.
         */
        @JvmStatic
        fun getLength(resolver: ContentResolver, uri: Uri): Long {
            val query = resolver.query(
                uri,
                arrayOf(
                    MediaStore.Images.Media.SIZE
                ), null, null, null
            ) ?: return 0

            try {
                if (query.count != 1) return 0
                query.moveToFirst()
                return query.getLong(0)
            } finally {
                query.close()
            }
        }

        /**
         * True with the legacy read-storage grant, or on API 33 and later when both the image and
         * video read grants are held; one of those two alone is not enough.
         */
        @JvmStatic
        fun hasLocalPhotosPermission(context: Context): Boolean {
            return ((ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED) ||
                    ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.READ_MEDIA_IMAGES
                            ) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.READ_MEDIA_VIDEO
                            ) == PackageManager.PERMISSION_GRANTED
                            ))
        }

        /**
         * Asks for the permission set of the running API level, always with request code 2. Below
         * Q it is read storage alone; from API 33 it is images, video and media location; in
         * between it is read storage plus media location. Results arrive through the activity's
         * permission callback.
         */
        @JvmStatic
        fun askLocalPhotosPermission(activity: Activity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 2
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                    ), 2
                )
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                    ), 2
                )
            }
        }

        /**
         * Deletes one item by the uri PhotoUtils derives from the map. It returns false only when
         * a consent dialog was launched, which requires context to be an Activity. A zero-row
         * delete and any other error are only logged, and the call still returns true.
         */
        @JvmStatic
        fun delete(
            context: Context,
            map: HashMap<String, Any?>
        ): Boolean {
            var done = true
            val source = PhotoUtils.uri(map)
            try {
                val contentResolver = context.contentResolver
                // A return of 0 means no row matched; that case is logged, not thrown.
                if (contentResolver.delete(source.toUri(), null, null) == 0) {
                    Logger.log("Failed to delete $source")
                }
            } catch (t: Throwable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val recoverableException = t as? RecoverableSecurityException
                    if (recoverableException != null) {
                        done = false
                        ActivityCompat.startIntentSenderForResult(
                            context as Activity,
                            recoverableException.userAction.actionIntent.intentSender,
                            781, null, 0, 0, 0, null
                        )
                    } else {
                        Logger.log(t)
                    }
                } else {
                    Logger.log(t)
                }
            }
            return done
        }

        /**
         * Renames one file by updating its display name through the media store; album maps and
         * folder-format maps go to renameAlbum instead. Returns false while a consent dialog is
         * pending and rethrows every other error, including the IOException for a zero-row update.
         */
        @JvmStatic
        fun rename(
            context: Context,
            map: HashMap<String, Any?>,
            newName: String
        ): Boolean {
            // A map counts as a folder when flagged as an album or when its format is "folder".
            if (map[PhotoUtils.PROP_IS_ALBUM] == true || map[PhotoUtils.PROP_FORMAT] == "folder") {
                return renameAlbum(context, map, newName)
            }
            var done = true
            val source = PhotoUtils.uri(map)
            try {
                val contentResolver = context.contentResolver
                val newNameContentValues = ContentValues()
                newNameContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, newName)
                if (contentResolver.update(source.toUri(), newNameContentValues, null, null) == 0) {
                    throw IOException("Failed to rename $source")
                }
                // update the name within the map
                map[PhotoUtils.PROP_NAME] = newName
                map[PhotoUtils.PROP_FILENAME] = newName
                map[PhotoUtils.PROP_TITLE] = newName
            } catch (t: Throwable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val recoverableException = t as? RecoverableSecurityException
                    if (recoverableException != null) {
                        done = false
                        ActivityCompat.startIntentSenderForResult(
                            context as Activity,
                            recoverableException.userAction.actionIntent.intentSender,
                            781, null, 0, 0, 0, null
                        )
                    } else {
                        throw t
                    }
                } else {
                    throw t
                }
            }
            return done
        }

        /**
         * Renames the folder parentPath/title to parentPath/newName and updates the album map in
         * place. Returns false only when a write-access dialog was launched; every failed
         * precondition or move throws an IOException.
         */
        private fun renameAlbum(
            context: Context,
            album: HashMap<String, Any?>,
            newName: String
        ): Boolean {
            if (newName.contains(File.separator)) {
                throw IOException("Folder names cannot contain ${File.separator}")
            }

            val parentPath = album[PhotoUtils.PROP_PARENTPATH] as String?
                ?: throw IOException("Cannot rename this local folder")
            val oldName = album[PhotoUtils.PROP_TITLE] as String?
                ?: throw IOException("Cannot rename this local folder")
            val oldDir = File(parentPath, oldName)
            val newDir = File(parentPath, newName)
            // Same absolute path, for example a rename to the current name: nothing is moved, only
            // the map keys are rewritten.
            if (oldDir.absolutePath == newDir.absolutePath) {
                updateAlbumName(album, newName, newDir.absolutePath)
                return true
            }
            if (newDir.exists()) {
                throw IOException("Folder already exists: $newName")
            }

            // On R and later without all-files access, the folder's media is moved through the
            // media store; otherwise the list stays empty and the plain directory rename below is
            // used.
            val mediaEntries = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    !Environment.isExternalStorageManager()) {
                albumMediaEntries(context, oldDir)
            } else {
                emptyList()
            }

            // An empty list, such as a folder with no indexed media, falls through to the plain
            // directory rename even on R and later.
            if (mediaEntries.isNotEmpty()) {
                val mediaUris = mediaEntries.map { it.uri }
                // Without a write grant on every uri the user is asked once for all of them, and
                // nothing is moved during this call.
                if (!hasWritePermission(context, mediaUris)) {
                    val request = MediaStore.createWriteRequest(context.contentResolver, mediaUris)
                    ActivityCompat.startIntentSenderForResult(
                        context as Activity,
                        request.intentSender,
                        781, null, 0, 0, 0, null
                    )
                    return false
                }

                moveAlbumMedia(context, mediaEntries, oldDir, newDir)
                updateAlbumName(album, newName, newDir.absolutePath)
                // Cached album data is cleared after either rename path so later listings see the
                // new folder.
                LoadLocalAlbums.clearCaches()
                return true
            }

            if (!oldDir.renameTo(newDir)) {
                throw IOException("Failed to rename ${oldDir.absolutePath}")
            }
            updateAlbumName(album, newName, newDir.absolutePath)
            LoadLocalAlbums.clearCaches()
            return true
        }

        /**
         * Lists every image and video whose path starts with the folder path, subfolders included.
         * Rows of other media types are skipped, and a null cursor yields an empty list.
         */
        private fun albumMediaEntries(context: Context, directory: File): List<AlbumMediaEntry> {
            val images = mutableListOf<AlbumMediaEntry>()
            val contentResolver = context.contentResolver
            val projection =
                arrayOf(
                    MediaColumns._ID,
                    FileColumns.MEDIA_TYPE,
                    MediaColumns.DATA,
                    MediaColumns.DISPLAY_NAME,
                    MediaColumns.RELATIVE_PATH
                )
            // The trailing separator keeps a folder "/x/Cam" from matching a sibling such as
            // "/x/Cam2".
            val prefix = directory.absolutePath.trimEnd(File.separatorChar) + File.separator
            val cursor = contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                "${MediaColumns.DATA} LIKE ? ESCAPE '\\' AND (${FileColumns.MEDIA_TYPE} = ? OR ${FileColumns.MEDIA_TYPE} = ?)",
                arrayOf(
                    escapeLike(prefix) + "%",
                    FileColumns.MEDIA_TYPE_IMAGE.toString(),
                    FileColumns.MEDIA_TYPE_VIDEO.toString()
                ),
                null
            ) ?: return images

            // Columns are read by position, so the projection order above must stay _ID,
            // MEDIA_TYPE, DATA, DISPLAY_NAME, RELATIVE_PATH.
            cursor.use { query ->
                while (query.moveToNext()) {
                    val id = query.getLong(0)
                    val mediaType = query.getInt(1)
                    val uri = when (mediaType) {
                        FileColumns.MEDIA_TYPE_IMAGE -> ContentUris.withAppendedId(
                            Images.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                        FileColumns.MEDIA_TYPE_VIDEO -> ContentUris.withAppendedId(
                            Video.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                        else -> null
                    }
                    if (uri != null) {
                        images.add(
                            AlbumMediaEntry(
                                uri,
                                query.getString(2),
                                query.getString(3),
                                if (query.isNull(4)) null else query.getString(4)
                            )
                        )
                    }
                }
            }
            return images
        }

        /**
         * Moves each entry by setting its relative path to the matching place under newDir, then
         * removes directories left empty under oldDir. The first zero-row update throws, and
         * entries updated before it stay at their new location.
         */
        private fun moveAlbumMedia(
            context: Context,
            mediaEntries: List<AlbumMediaEntry>,
            oldDir: File,
            newDir: File
        ) {
            for (entry in mediaEntries) {
                val relativePath = relativePathForMovedEntry(entry, oldDir, newDir)
                val contentValues = ContentValues()
                contentValues.put(MediaColumns.RELATIVE_PATH, relativePath)
                if (context.contentResolver.update(entry.uri, contentValues, null, null) == 0) {
                    throw IOException("Failed to move ${entry.path}")
                }
            }
            deleteEmptyDirectories(oldDir)
        }

        /**
         * Maps an entry's folder to the volume-relative path it should have under newDir, keeping
         * its subfolder. Example: oldDir "/s/0/Pictures/Old", entry "/s/0/Pictures/Old/Sub/a.jpg",
         * newDir "/s/0/Pictures/New", relative path "Pictures/Old/Sub/". That gives child "Sub",
         * volume root "/s/0", and the result "Pictures/New/Sub/".
         */
        private fun relativePathForMovedEntry(
            entry: AlbumMediaEntry,
            oldDir: File,
            newDir: File
        ): String {
            val oldRootPath = oldDir.absolutePath.trimEnd(File.separatorChar)
            val parentPath = File(entry.path).parentFile
                ?: throw IOException("Cannot move ${entry.path}")
            // Entries directly in oldDir have a parent no longer than the root, so they get an
            // empty child path and land in newDir itself.
            val childRelativePath = if (parentPath.absolutePath.length > oldRootPath.length) {
                parentPath.absolutePath.substring(oldRootPath.length).trimStart(File.separatorChar)
            } else {
                ""
            }
            val destinationDir = if (childRelativePath.isEmpty()) {
                newDir
            } else {
                File(newDir, childRelativePath)
            }

            val volumeRoot = volumeRoot(entry) ?: throw IOException("Cannot determine storage volume for ${entry.path}")
            val absoluteDestination = destinationDir.absolutePath
            val volumeRelativePath = absoluteDestination.removePrefix(volumeRoot)
                .trimStart(File.separatorChar)
                .replace(File.separatorChar, '/')
                .trimEnd('/')
            // The media store expects the relative path to end with one slash, so trailing slashes
            // are trimmed before a single one is added.
            return "$volumeRelativePath/"
        }

        /**
         * Derives the volume mount path by cutting relative path plus file name off the end of the
         * absolute path. It returns null when the relative path is missing or the path does not
         * end with that suffix.
         */
        private fun volumeRoot(entry: AlbumMediaEntry): String? {
            val relativePath = entry.relativePath ?: return null
            val entrySuffix = relativePath.trimStart('/') + entry.displayName
            val normalizedPath = entry.path.replace(File.separatorChar, '/')
            if (!normalizedPath.endsWith(entrySuffix)) return null
            return normalizedPath.substring(0, normalizedPath.length - entrySuffix.length).trimEnd('/')
        }

        /**
         * Bottom-up order visits children before their parent, so a folder emptied by deleting its
         * empty subfolders is itself seen as empty and removed. Folders still holding any file are
         * kept.
         */
        private fun deleteEmptyDirectories(directory: File) {
            directory.walkBottomUp().forEach { file ->
                if (file.isDirectory && file.list()?.size == 0) {
                    file.delete()
                }
            }
        }

        /**
         * Backslashes are doubled first so the escapes added for % and _ are not escaped again.
         * Example: "a_b%" becomes "a\_b\%", which the ESCAPE clause in albumMediaEntries reads
         * literally.
         */
        private fun escapeLike(value: String): String {
            return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_")
        }

        /**
         * All must hold; an empty list returns true, though renameAlbum only calls this with a
         * non-empty list.
         */
        private fun hasWritePermission(context: Context, uris: List<Uri>): Boolean {
            return uris.all { uri ->
                context.checkUriPermission(
                    uri,
                    android.os.Process.myPid(),
                    android.os.Process.myUid(),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                ) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Rewrites id, bucket and the name keys for the renamed folder. A tree bucket stays a
         * "tree." bucket built from the encoded new path; any other bucket becomes the hash code
         * of the lower-cased new path as a string.
         */
        private fun updateAlbumName(album: HashMap<String, Any?>, newName: String, newPath: String) {
            val oldBucket = album[PhotoUtils.PROP_BUCKET] as String?
            val newBucket = if (oldBucket != null && oldBucket.startsWith("tree.")) {
                "tree." + Uri.encode(newPath)
            } else {
                newPath.lowercase(Locale.US).hashCode().toString()
            }
            album[PhotoUtils.PROP_ID] = "local2.album.$newBucket"
            album[PhotoUtils.PROP_BUCKET] = newBucket
            album[PhotoUtils.PROP_NAME] = newName
            album[PhotoUtils.PROP_FILENAME] = newName
            album[PhotoUtils.PROP_TITLE] = newName
            // The description key is overwritten only when the map already has one.
            if (album.containsKey("description")) album["description"] = newName
        }

        /**
         * On R and later, launches one system delete request for all given items and returns
         * false, requiring context to be an Activity; the actual deletion follows the user's
         * choice. Below R nothing is deleted and true is returned, and an error while building the
         * request is logged and also returns true.
         */
        @JvmStatic
        fun deleteMultiple(
            context: Context,
            images: List<HashMap<String, Any?>>
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // Create a list of URIs for the photos to delete
                    val uris: MutableList<Uri?> = ArrayList<Uri?>()
                    for (image in images) {
                        uris.add(PhotoUtils.uri(image).toUri())
                    }

                    // Create the delete request
                    val pendingIntent = MediaStore.createDeleteRequest(context.contentResolver, uris)

                    // Launch the delete request
                    ActivityCompat.startIntentSenderForResult(
                        context as Activity,
                        pendingIntent.intentSender, 781, null, 0, 0, 0, null
                    )
                    return false
                } catch (t: Throwable) {
                    Logger.log("", t)
                    return true
                }
            }

            return true
        }

        /**
         * Fills the map with photo metadata for supported items. Stored metadata is read first,
         * and only when none exists is the file opened and parsed through writePhotoMetadata.
         */
        @JvmStatic
        fun readMetadata(context: Context, map: HashMap<String, Any?>) {
            if (MetaUtils.supportsMetadata(map)) {
                var photoMetadata = MetaUtils.readPhotoMetadata(context, map)
                if (photoMetadata == null) {
                    val source = PhotoUtils.uri(map)
                    var inputStream: InputStream? = null
                    try {
                        inputStream = context.contentResolver.openInputStream(source.toUri())
                        if (inputStream != null) {
                            photoMetadata = MetaUtils.writePhotoMetadata(context, map, inputStream)
                        }
                    } catch (t: Throwable) {
                        Logger.log(t)
                    } finally {
                        // The stream is closed whether parsing succeeded, failed or never started.
                        inputStream?.closeQuietly()
                    }
                }
                photoMetadata?.let {
                    // A location is looked up and written only when the remote flag is on, both
                    // coordinates exist and no location is already stored for them; the merge into
                    // the map runs in every case with metadata.
                    if (RemoteConfig.bool("metadata_location_enabled") &&
                        it.latitude != null && it.longitude != null &&
                        LocationUtils.readLocation(context, it.latitude, it.longitude) == null) {
                        LocationUtils.writeLocation(context, it.latitude, it.longitude)
                    }
                    MetaUtils.mergeMetadata(context, it, map)
                }
            }
        }
    }
}
