package com.bravazo.sharedlibrary

import java.io.Serializable

/**
 * Where the slideshow music comes from, as MusicFolderBrowserActivity returns it: the source
 * ("local", "smb", "dlna"), the folder id (for "local", the chosen folder ids, one a line) and its
 * title, and for a network share the server's id of the folder, the connection and the path.
 */
data class MusicLocation(
    val source: String,
    val id: String,
    val title: String,
    val remoteId: String? = null,
    val connectionId: String? = null,
    val path: String? = null,
) : Serializable

/** A folder on the device holding audio files: id is its path. */
data class MusicFolder(val id: String, val title: String, val trackCount: Int)
