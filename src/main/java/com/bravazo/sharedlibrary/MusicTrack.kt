package com.bravazo.sharedlibrary

import java.io.Serializable

/** One track of the slideshow music: its id, title, and where it plays from (null until resolved). */
data class MusicTrack(val id: String, val title: String, val uri: String?) : Serializable
