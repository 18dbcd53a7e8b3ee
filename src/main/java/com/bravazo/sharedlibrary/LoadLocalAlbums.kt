/*
 * Turns the device's MediaStore images and videos into albums, grouped by bucket id and arranged
 * in a directory tree. The tree is used to find storage volumes and to choose which volume is
 * shown. buildTree runs one query through addAlbums that fills both a bucket map and a map from
 * each directory path to its child nodes, then derives sStorageVolumes from the tree. loadAlbums
 * calls buildTree first, so checkActiveStorage and labelForStorageVolume always see fresh volumes,
 * and the chosen storage is persisted under the "active_storage" preference. Albums come back as
 * JSON, either as the children of the volume's directory or as a flat list of every bucket on the
 * volume.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class LoadLocalAlbums {

    companion object {

        /**
         * When true, queries read the full file path from DATA, and addAlbums drops the file name
         * segment; otherwise RELATIVE_PATH is read and kept whole.
         */
        const val USE_DATA_COLUMN: Boolean = true

        /**
         * PREF_SHOW_ALL_LOCAL_STORAGE is the preference that makes the combined "all local
         * storage" mode the default; ALL_LOCAL_STORAGE is the marker value stored as the active
         * storage for that mode.
         */
        const val PREF_SHOW_ALL_LOCAL_STORAGE = "show_all_local_storage"
        const val ALL_LOCAL_STORAGE = "all_local_storage"

        /**
         * Columns shared by both query variants; query appends either DATA or RELATIVE_PATH to a
         * copy of this array.
         */
        private val PROJECTION_BUCKET = arrayOf(
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_MODIFIED
        )

        /**
         * Volume paths found by the last buildTree call, in the order loadStorageVolumes produced
         * them; checkActiveStorage, labelForStorageVolume and hasInternal all read this list.
         */
        @JvmField
        var sStorageVolumes = arrayListOf<String>()
        /**
         * Last built tree: directory path to (child folder name to node); null until built or
         * after clearCaches, and getTreeAlbums rebuilds it when null.
         */
        var sStorageTree: HashMap<String, HashMap<String, LocalAlbum>>? = null

        /**
         * Drops both cached structures so the next loadAlbums or getTreeAlbums queries the
         * MediaStore again.
         */
        @JvmStatic
        fun clearCaches() {
            sStorageTree = null
            sStorageVolumes = arrayListOf<String>()
        }

        /**
         * Returns the stored "active_storage" value, falling back to ALL_LOCAL_STORAGE only when
         * nothing is stored and the show-all preference is on; otherwise it may return null.
         */
        @JvmStatic
        fun activeStorage(context: Context) : String? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            var storage = prefs.getString("active_storage", null)
            // An explicitly stored value always wins over the show-all default.
            if (storage == null && useAllLocalStorageDefault(context)) {
                storage = ALL_LOCAL_STORAGE;
            }
            return storage
        }

        /**
         * Passing null writes a null string under "active_storage"; checkActiveStorage does this
         * when no volume can be chosen.
         */
        @JvmStatic
        fun setActiveStorage(context: Context, storage: String?) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("active_storage", storage)
            editor.apply()
        }

        /**
         * Null-tolerant comparison against the marker, so a null storage is not "all".
         */
        @JvmStatic
        fun isAllLocalStorage(storage: String?) : Boolean {
            return ALL_LOCAL_STORAGE.equals(storage)
        }

        @JvmStatic
        fun useAllLocalStorageDefault(context: Context) : Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(PREF_SHOW_ALL_LOCAL_STORAGE, false)
        }

        /**
         * Builds the tree (which also refreshes sStorageVolumes), resolves and saves the active
         * storage, then returns either the tree children of that volume or a flat list of bucket
         * albums.
         */
        @JvmStatic
        fun loadAlbums(context: Context): JSONArray {
            val albums = JSONArray()

            // Must run before checkActiveStorage, which validates against the sStorageVolumes this
            // call rebuilds.
            sStorageTree = buildTree(context)
            var storage = activeStorage(context)
            storage = checkActiveStorage(context, storage)

            // A null storage (no volumes found) and the all-storage marker both fall through to
            // the flat listing.
            val useTree = storage != null && useTree(context, storage)

            Logger.log(
                "Casey - load albums " + useTree + " for " + storage
            )

            // getTreeParent encodes the volume path and getTreeAlbums decodes it back, so the
            // result is the direct children of that directory in sStorageTree.
            if (useTree) {
                val albums = getTreeAlbums(context, getTreeParent(storage!!))
                return albums
            }

            val albumsMap = HashMap<String, LocalAlbum>()
            val tree = HashMap<String, HashMap<String, LocalAlbum>>()

            // For a specific volume, rows whose path does not start with it are skipped; null
            // disables that filter, so "all local storage" and a null storage list every bucket.
            val extImagePC = if (LoadLocalAlbums.isAllLocalStorage(storage)) null else storage
            var contentUri = MediaStore.Files.getContentUri("external")
            val cursor = query(context, contentUri)
            addAlbums(cursor, albumsMap, tree, extImagePC)

            // Only the bucket map is used here; the tree filled by this second query is discarded.
            for ((k, v) in albumsMap) {
                val d = JSONObject()
                LocalAlbum.toJSON(v, d)
                albums.put(d)
            }

            Logger.log("Loaded " + albums.length() + " local root albums")
            return albums
        }

        /**
         * Validates a saved storage against the freshly loaded volumes and picks a replacement
         * when it is unusable; the result, even null, is written back as the active storage.
         */
        @JvmStatic
        fun checkActiveStorage(context: Context, active: String?) : String? {
            var storage = active
            // A saved path that is not a volume is replaced by the first volume it starts with,
            // e.g. "/storage/emulated/0/DCIM" becomes "/storage/emulated/0" when that volume is in
            // the list; with no match it stays null.
            if (!LoadLocalAlbums.isAllLocalStorage(storage)) {
                if (storage != null && !sStorageVolumes.contains(storage)) {
                    Logger.log(
                        "Casey - active storage not found " + storage
                    )
                    storage = null;
                    // is this a subfolder of one of the storage volumes?
                    for ((i, v) in sStorageVolumes.iterator().withIndex()) {
                        if (active!!.startsWith(v)) {
                            Logger.log(
                                "Casey - switching to " + v
                            )
                            storage = v;
                            break;
                        }
                    }
                }
            } else {
                // A saved "all" marker is dropped once the show-all preference has been turned
                // off.
                if (!useAllLocalStorageDefault(context)) {
                    storage = null;
                }
            }
            // Fallback choice; if sStorageVolumes is empty the loop never runs and storage stays
            // null.
            if (storage == null) {
                if (!useAllLocalStorageDefault(context)) {
                    val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    val dcimPath = dcim.absolutePath
                    for (v in sStorageVolumes) {
                        // A single volume is taken regardless of where DCIM lives.
                        if (sStorageVolumes.size == 1) {
                            Logger.log(
                                "Casey - selecting only storage volume: " + v
                            )
                            storage = v
                            break
                        }
                        // On a TV, or for a volume that does not hold the public DCIM folder,
                        // prefer a /storage/emulated/0 volume, else settle on the last volume;
                        // otherwise skip to the next volume.
                        if (SharedConstants.isTV(context) || !dcimPath.startsWith(v)) {
                            if (v.startsWith("/storage/emulated/0")) {
                                Logger.log(
                                    "Casey - selecting: " + v
                                )
                                // take /storage/emulated/0 if exists
                                storage = v
                                break
                            }
                            if (sStorageVolumes.last() == v) {
                                Logger.log(
                                    "Casey - selecting last storage volume: " + v
                                )
                                // take last one
                                storage = v
                                break
                            }
                            // Move on without choosing, so a later volume can still match DCIM or
                            // be the last one.
                            continue
                        }
                        // Reached only off TV when DCIM lies under v. With ["/storage/emulated/0",
                        // "/storage/ABCD-1234"] and DCIM at "/storage/emulated/0/DCIM", the first
                        // entry is picked here.
                        Logger.log(
                            "Casey - selecting dcim storage volume: " + v
                        )
                        storage = v
                        break
                    }
                } else {
                    Logger.log(
                        "Casey - selecting all local storage"
                    )
                    storage = LoadLocalAlbums.ALL_LOCAL_STORAGE;
                }
            }
            setActiveStorage(context, storage)
            return storage
        }

        /**
         * Decides between the folder-tree view and the flat bucket list for a storage.
         */
        @JvmStatic
        fun useTree(context: Context, storage: String) : Boolean {
            // The combined mode never uses the tree because it has no single root directory.
            if (LoadLocalAlbums.isAllLocalStorage(storage)) {
                return false
            }
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Per-volume override: when "use_tree_override" plus the encoded path is set, the
            // matching "use_tree_" flag decides; keys use Uri.encode so the path's slashes are
            // escaped.
            if (prefs.getBoolean( "use_tree_override" + Uri.encode(storage), false)) {
                // using override
                return prefs.getBoolean( "use_tree_" + Uri.encode(storage), false)
            }

            val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val dcimPath = dcim.absolutePath

            // Without an override, every branch from here returns true.
            if (storage.startsWith("/storage/emulated")) {
                return true
            } else {
                dcimPath.startsWith(storage)
            }
            return true
        }

        /**
         * Node id for a directory path: "/storage/emulated/0" becomes "tree." followed by the
         * Uri-encoded path with slashes escaped; decodeTreeId reverses it.
         */
        @JvmStatic
        fun getTreeParent(volume: String) : String {
            return "tree." + Uri.encode(volume)
        }

        /**
         * Starts at the root's children and turns each folder node into one or more volume paths
         * with buildStoragePaths; duplicates across top-level folders are not removed here.
         */
        @JvmStatic
        fun loadStorageVolumes(context: Context, parent: String, tree: HashMap<String, HashMap<String, LocalAlbum>>) : ArrayList<String> {
            val storageVolumes = arrayListOf<String>()
            val children = tree.get(parent)
            if (children != null) {
                for ((bucketId, v) in children) {
                    // Only folder nodes created for path segments are followed; a bucket album
                    // sitting directly under the root is ignored.
                    if (v.bucket.startsWith("tree.")) {
                        val parentPath = v.parentPath
                        // Root children have parentPath "/", so the path is built as "/" plus the
                        // name rather than "//name".
                        val path = if (parentPath == null || parentPath == "/") File.separator + bucketId
                        else parentPath + File.separator + bucketId

                        val paths = arrayListOf<String>()
                        buildStoragePaths(context, path, paths, tree)
                        for (volume in paths) {
                            storageVolumes.add(volume)
                        }
                    }
                }
            }
            return storageVolumes
        }

        /**
         * Maps a volume path to a display label by prefix; unrecognised paths are returned as they
         * are.
         */
        @JvmStatic
        fun labelForStorageVolume(context: Context, volume: String) : String {
            Logger.log("LabelForStorageVolume " + volume)
            if (LoadLocalAlbums.isAllLocalStorage(volume)) {
                return context.resources.getString(R.string.tab_this_device_short)
            }
            // Paths under /data, /mnt/sdcard or the primary emulated user all count as internal
            // storage.
            if (volume.startsWith("/data") || volume.startsWith("/mnt/sdcard") || volume.startsWith("/storage/emulated/0")) {
                return context.resources.getString(R.string.internal_storage)
            }
            if (volume.startsWith("/storage/emulated/1")) {
                return context.resources.getString(R.string.internal_storage_number, 1)
            }
            if (volume.startsWith("/storage/emulated/2")) {
                return context.resources.getString(R.string.internal_storage_number, 2)
            }
            if (volume.startsWith("/storage/emulated/3")) {
                return context.resources.getString(R.string.internal_storage_number, 3)
            }
            if (volume.startsWith("/storage/emulated/4")) {
                return context.resources.getString(R.string.internal_storage_number, 4)
            }
            if (volume.startsWith("/storage/emulated/5")) {
                return context.resources.getString(R.string.internal_storage_number, 5)
            }
            if (volume.startsWith("/storage/emulated/6")) {
                return context.resources.getString(R.string.internal_storage_number, 6)
            }
            if (volume.startsWith("/storage/emulated/7")) {
                return context.resources.getString(R.string.internal_storage_number, 7)
            }
            if (volume.startsWith("/storage/emulated/8")) {
                return context.resources.getString(R.string.internal_storage_number, 8)
            }
            if (volume.startsWith("/storage/emulated/9")) {
                return context.resources.getString(R.string.internal_storage_number, 9)
            }
            // For a removable-looking volume the generic external label is used unless another
            // external-looking volume exists, in which case the raw path is returned so the two
            // stay distinguishable.
            if (externalCheck(volume)) {
                if (sStorageVolumes.size == 1)
                    return context.resources.getString(R.string.external_storage)
                for (v in sStorageVolumes) {
                    if (v != volume && externalCheck(v)) {
                        return volume
                    }
                }
                return context.resources.getString(R.string.external_storage)
            }
            return volume
        }

        @JvmStatic
        fun externalCheck(volume: String) : Boolean {
            // && binds tighter than ||, so the first test is "under /storage/ and not emulated";
            // e.g. "/storage/ABCD-1234" is external, while "/storage/emulated/0" passes only if it
            // contained "ext" or "remov".
            if (volume.startsWith("/storage/") && !volume.contains("emulated") || volume.startsWith("/mnt/extSdcard") || volume.startsWith("/mnt/sdcard1")
                || volume.contains("ext") || volume.contains("remov")) {
                return true;
            }
            return false;
        }

        /**
         * True when any known volume lies under /storage/emulated/.
         */
        @JvmStatic
        fun hasInternal() : Boolean {
            for (v in sStorageVolumes) {
                if (v.startsWith("/storage/emulated/")) {
                    return true
                }
            }
            return false
        }

        /**
         * Follows a chain of directories from parent and appends the point where the chain stops
         * as a volume path. It descends while a directory has one child, or while it is /storage,
         * /mnt or /storage/emulated, whose children are each explored. It stops at the first
         * directory with several children or whose child has no entry of its own; e.g. /storage
         * with emulated/0 and an SD card yields /storage/emulated/0 once that folder holds both
         * DCIM and Pictures.
         */
        @JvmStatic
        fun buildStoragePaths(context: Context, parent: String, paths: ArrayList<String>, tree: HashMap<String, HashMap<String, LocalAlbum>>) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean( "debug_local", false)) {
                Logger.log( "Build storage path for " + parent)
            }
            val children = tree.get(parent)
            if (children != null) {
                for ((k, v) in children) {
                    val path = v.parentPath!! + File.separator + k
                    // Single-child directories and the known mount roots are walked through; any
                    // other branching directory is itself taken as a volume.
                    if (children.size == 1 || parent == "/storage" || parent == "/mnt" || parent == "/storage/emulated") {
                        // A child with an entry in the tree has subfolders, so the walk goes
                        // deeper; otherwise the current directory ends the chain.
                        if (tree.get(path) != null) {
                            // descend into child path
                            buildStoragePaths(context, path, paths, tree)
                        } else {
                            if (!paths.contains(parent)) {
                                Logger.log("buildStoragePaths adding " + parent)
                                paths.add(parent)
                                break;
                            }
                        }
                    } else {
                        // Several children below a non-root directory: record this directory once
                        // and stop scanning its siblings.
                        if (!paths.contains(parent)) {
                            Logger.log("buildStoragePaths adding " + parent)
                            paths.add(parent)
                        }
                        break;
                    }
                }
            } else {
                // A directory with no entry in the tree is itself a volume path.
                paths.add(parent)
            }
        }

        /**
         * Runs one unfiltered MediaStore query, fills the tree through addAlbums, and stores the
         * discovered volumes in sStorageVolumes before returning the tree; the bucket map built
         * alongside is not returned.
         */
        @JvmStatic
        fun buildTree(context: Context) : HashMap<String, HashMap<String, LocalAlbum>> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            val albumsMap = HashMap<String, LocalAlbum>()
            val tree = HashMap<String, HashMap<String, LocalAlbum>>()

            var contentUri = MediaStore.Files.getContentUri("external")
            val cursor = query(context, contentUri)
            addAlbums(cursor, albumsMap, tree, null)

            var s = File.separator
            // Volumes are derived from the root "/" entry of the tree.
            sStorageVolumes = loadStorageVolumes(context, s, tree)

            if (sStorageVolumes.isEmpty()) {
                Logger.log("No storage volumes found")
            }
            for (v in sStorageVolumes) {
                Logger.log("Storage volume: " + v)
            }

            // The full tree dump is logged only when the "debug_local" preference is on.
            if (prefs.getBoolean("debug_local", false)) {
                Logger.log("Casey ----------- log tree")
                logTree(File.separator, tree)
            }

            return tree
        }

        /**
         * Logs each key of the given map once, prefixed by indent.
         */
        @JvmStatic
        fun printTree(map: Map<*, *>, indent: String = "") {
            for (entry in map) {
                val key = entry.key
                val value = entry.value
                Logger.log("Casey - " + indent + key)

                if (value is Map<*, *>) {
                }
            }
        }

        /**
         * Depth-first dump of the tree starting at parent, indented by the number of path
         * segments.
         */
        @JvmStatic
        fun logTree(parent: String, tree: HashMap<String, HashMap<String, LocalAlbum>>) {
            // Splitting counts leading empty segments, so "/" and "/storage" both give 2 and
            // "/storage/emulated" gives 3.
            var nest = parent.split(File.separator).size
            var indent = "Casey -"
            for (i in 0 until nest) {
                indent += " "
            }
            val children = tree.get(parent)
            if (children != null) {
                for ((k, v) in children) {
                    if (v.parentPath != null && v.parentPath != "/") {
                        Logger.log(indent + v.parentPath + File.separator + k)
                        var path = v.parentPath + File.separator + k
                        logTree(path, tree)
                    } else {
                        Logger.log(indent + File.separator + k)
                        var path = File.separator + k
                        logTree(path, tree)
                    }
                }
            }
        }

        /**
         * Returns the decoded directory path for ids made by getTreeParent, and null for any other
         * id such as a bucket id.
         */
        fun decodeTreeId(id: String) : String? {
            if (id.startsWith("tree.")) {
                return Uri.decode(id.removePrefix("tree."))
            }
            return null
        }

        /**
         * Returns the direct children of a "tree." node as JSON, mixing folder nodes and bucket
         * albums; a non-tree id or an unknown path yields an empty array.
         */
        @JvmStatic
        fun getTreeAlbums(context: Context, parent: String): JSONArray {
            val albums = JSONArray()
            val path = decodeTreeId(parent)

            if (path != null) {
                // Lazily builds the tree if clearCaches ran or nothing was loaded yet; this also
                // refreshes sStorageVolumes.
                if (sStorageTree == null) {
                    sStorageTree = buildTree(context)
                }
                val children = sStorageTree!!.get(path)
                if (children != null) {
                    for ((k, v) in children) {
                        val d = JSONObject()
                        LocalAlbum.toJSON(v, d)
                        albums.put(d)
                    }
                }
            }
            return albums
        }

        /**
         * Queries the external Files table for rows whose media type is image or video; the
         * resolver may return null, which addAlbums accepts.
         */
        @JvmStatic
        private fun query(context: Context, uri: Uri): Cursor? {
            // clone keeps PROJECTION_BUCKET unchanged, and plus returns a new array with the path
            // column appended.
            val projection = if (USE_DATA_COLUMN) PROJECTION_BUCKET.clone().plus(MediaStore.MediaColumns.DATA)
            else PROJECTION_BUCKET.clone().plus(MediaStore.MediaColumns.RELATIVE_PATH)

            return context.getContentResolver().query(
                uri,
                projection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, null
            )
        }

        /**
         * Walks every cursor row, merging rows into one album per bucket id and recording the
         * folder chain of each file in tree. A non-null volume limits this to paths starting with
         * it. The cursor is always closed, even when a row throws.
         */
        @JvmStatic
        private fun addAlbums(cursor: Cursor?, addedAlbums: HashMap<String, LocalAlbum>, tree: HashMap<String, HashMap<String, LocalAlbum>>, volume: String?) {
            var cursor = cursor
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    val dateCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)
                    val bucketCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                    val bucketIdCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
                    val dataCol = if (USE_DATA_COLUMN) cursor.getColumnIndex(MediaStore.MediaColumns.DATA) else cursor.getColumnIndex(
                        MediaStore.MediaColumns.RELATIVE_PATH)
                    do {
                        val date = if (cursor.isNull(dateCol)) null else cursor.getLong(dateCol)
                        val bucket = if (cursor.isNull(bucketCol)) null else cursor.getString(bucketCol)
                        val bucketId = if (cursor.isNull(bucketIdCol)) null else cursor.getString(bucketIdCol)
                        val fullPath = if (cursor.isNull(dataCol)) null else cursor.getString(dataCol)
                        // With a volume filter, rows without a path are skipped as well as rows
                        // outside the volume; continue still advances through moveToNext.
                        if (volume != null && (fullPath == null || !fullPath.startsWith(volume)))
                            continue
                        // Rows lacking a bucket id, bucket name or date are only logged and never
                        // reach the album map or tree.
                        if (bucketId != null && bucket != null && date != null) {
                            // DATE_MODIFIED is in seconds, so multiplying by 1000 gives
                            // milliseconds; the album keeps the newest value seen across its rows.
                            val dateSec = date * 1000
                            var album = addedAlbums[bucketId]
                            if (album == null) {
                                album = LocalAlbum(bucketId, bucket, dateSec, null)
                                addedAlbums.put(bucketId, album)
                            } else {
                                if (dateSec > album.date) {
                                    album.date = dateSec
                                }
                            }
                            if (fullPath != null) {
                                // "/storage/emulated/0/DCIM/Camera/a.jpg" splits into "",
                                // "storage", "emulated", "0", "DCIM", "Camera", "a.jpg"; with DATA
                                // the file name is then dropped.
                                var path = fullPath.split(File.separator as String)
                                if (USE_DATA_COLUMN) {
                                    path = path.dropLast<String>(1)
                                }
                                var intermediate = File.separator as String;
                                // intermediate holds the path walked so far, starting at "/"; each
                                // segment is filed under it and then appended to it.
                                for ((index, element) in path.withIndex()) {
                                    // Skips the empty segment before the leading slash and any
                                    // produced by doubled slashes.
                                    if (element.length == 0) {
                                        continue;
                                    }
                                    // The last directory is the bucket's own folder: the real
                                    // album is linked there and given this parent path; earlier
                                    // segments get folder nodes with a "tree." id for their full
                                    // path and date 0.
                                    var isLeaf = if (index == path.lastIndex) true else false;
                                    var ialbum = if (isLeaf) {
                                        album.parentPath = intermediate
                                        album
                                    } else LocalAlbum("tree." + Uri.encode((if (intermediate == File.separator) intermediate + element else intermediate + File.separator + element)), element, 0, intermediate)
                                    var children = tree.get(intermediate)
                                    if (children == null) {
                                        children = HashMap<String, LocalAlbum>()
                                        tree.put(intermediate, children)
                                    }
                                    // A bucket album always replaces whatever sits at its folder,
                                    // while a folder node is added only when the name is free, so
                                    // a folder that both holds media and has subfolders appears as
                                    // the bucket album.
                                    if (children.get(element) == null || isLeaf) {
                                        children.put(element, ialbum)
                                    }
                                    // Avoids a double slash when extending from the root: "/" plus
                                    // "storage" gives "/storage".
                                    intermediate = if (intermediate == File.separator) intermediate + element else intermediate + File.separator + element
                                }
                            }
                        } else {
                            Logger.log("Empty album $bucket $bucketId $date")
                        }
                    } while (cursor.moveToNext())
                }
            } finally {
                // Runs even when the cursor was null or empty, closing it if present.
                cursor?.close()
                cursor = null
            }
        }
    }
}
