package com.bravazo.sharedlibrary

/**
 * A row of the network music folder browser: a folder or a track on a network share or DLNA
 * server. connectionId names the share or server; id is the folder's or track's id there (a
 * share's path, a server's ObjectID) and path its path on a share (a track's address on a server).
 */
data class MusicBrowserEntry(
    val connectionId: String?,
    val id: String,
    val title: String,
    val path: String?,
    val folder: Boolean,
)
