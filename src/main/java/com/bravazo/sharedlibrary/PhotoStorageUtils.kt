/*
 * initPhotoCacheStorage records the app context and fixes the storage choice in default
 * preferences, and usePhotoCacheStorage reads it, deciding first if needed. The path helpers build
 * the per-user cache folder. existingFile and existingDirectoryWithFiles fall back to the offline
 * copy, so photos saved there still show. enforceCacheSize trims a folder to the limit that
 * maxPhotoCacheBytes reads from settings.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager

import java.io.File

/**
 * Where downloaded photos are kept. A new install keeps them in the app's cache folder, bounded by
 * the "photo_cache_size" setting; an install that already holds offline photos keeps its folder
 * under files/. The choice is made once and kept in "photo_storage_cache".
 */
class PhotoStorageUtils {
    companion object {
        /**
         * 2 GiB and 8 GiB, in bytes.
         */
        const val NORMAL_CACHE_BYTES = 2L * 1024 * 1024 * 1024
        const val LARGE_CACHE_BYTES = 8L * 1024 * 1024 * 1024

        /**
         * Set by initPhotoCacheStorage; until then maxPhotoCacheBytes returns the normal limit.
         */
        private var appContext: Context? = null

        /** Decides on first start whether the cache folder is used: only when no offline photos exist. */
        @JvmStatic
        fun initPhotoCacheStorage(context: Context, offlineRoot: File) {
            appContext = context.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (!prefs.contains("photo_storage_cache")) {
                // A missing or unreadable folder lists as null, so it counts as empty and the
                // cache is chosen.
                val hasOffline = offlineRoot.list()?.isNotEmpty() == true
                prefs.edit().putBoolean("photo_storage_cache", !hasOffline).apply()
            }
        }

        @JvmStatic
        fun usePhotoCacheStorage(context: Context, offlineRoot: File): Boolean {
            // Makes sure the choice has been made and stored before it is read.
            initPhotoCacheStorage(context, offlineRoot)
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("photo_storage_cache", false)
        }

        /** The signed-in user's sub folder, such as "USER_a%40b/", or "" with nobody signed in. */
        @JvmStatic
        fun userDirectory(context: Context): String {
            val user = PreferenceManager.getDefaultSharedPreferences(context).getString("currentUser", null) ?: return ""
            return "USER_" + Uri.encode(user) + "/"
        }

        /** The cache folder's path below the storage root, as getStorageLocation gives files/. */
        @JvmStatic
        fun cacheLocation(prefix: String, appId: String, userDirectory: String): String = "$prefix$appId/cache/$userDirectory"

        @JvmStatic
        fun cacheRoot(context: Context, userDirectory: String): File =
            ensureDirectory(File(context.externalCacheDir ?: context.cacheDir, userDirectory))

        @JvmStatic
        fun ensureDirectory(directory: File): File {
            // mkdirs' result isn't checked: the File comes back whether or not the folder could be
            // made.
            directory.mkdirs()
            return directory
        }

        /** The cached file, or the offline copy when the cache has none but files/ still does. */
        @JvmStatic
        fun existingFile(file: File, offlineFile: File, usesCache: Boolean): File =
            if (usesCache && !file.exists() && offlineFile.exists()) offlineFile else file

        /** The folder when it holds files, else the offline one when that does, else the folder. */
        @JvmStatic
        fun existingDirectoryWithFiles(directory: File, offlineDirectory: File): File {
            if (directory.list()?.isNotEmpty() == true)
                return directory
            if (offlineDirectory.list()?.isNotEmpty() == true)
                return offlineDirectory
            return directory
        }

        /** The cache's size limit from the "photo_cache_size" setting: normal, large or unlimited. */
        @JvmStatic
        fun maxPhotoCacheBytes(): Long {
            val context = appContext ?: return NORMAL_CACHE_BYTES
            return when (PreferenceManager.getDefaultSharedPreferences(context).getString("photo_cache_size", "normal")) {
                "large" -> LARGE_CACHE_BYTES
                "unlimited" -> Long.MAX_VALUE
                else -> NORMAL_CACHE_BYTES
            }
        }

        /**
         * Deletes the least recently changed files under root until they and reservedBytes fit in
         * maxBytes. Returns the bytes freed.
         */
        @JvmStatic
        fun enforceCacheSize(root: File, maxBytes: Long, reservedBytes: Long): Long {
            // Every regular file in the tree, at any depth.
            val files = root.walkTopDown().filter { it.isFile }.toMutableList()
            var total = files.sumOf { it.length() }
            // Unlimited, or already fitting: nothing is sorted or deleted.
            if (maxBytes == Long.MAX_VALUE || total + reservedBytes <= maxBytes)
                return 0
            // Oldest modification time first, so those are deleted first.
            files.sortBy { it.lastModified() }
            var freed = 0L
            for (file in files) {
                if (total + reservedBytes <= maxBytes)
                    break
                val length = file.length()
                // A file that can't be deleted isn't counted, and the next one is tried. E.g. max
                // 100, reserved 30 and files of 40 (oldest) and 50: 120 is over, deleting the 40
                // leaves 80, and 40 is returned.
                if (file.delete()) {
                    total -= length
                    freed += length
                    // A parent folder emptied by the deletion is removed too, one level only and
                    // never root itself.
                    file.parentFile?.let { if (it != root && it.list()?.isEmpty() == true) it.delete() }
                }
            }
            return freed
        }
    }
}
