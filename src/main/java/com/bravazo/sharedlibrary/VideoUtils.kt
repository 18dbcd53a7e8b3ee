/*
 * Decides per file whether a video goes to VLC from two boolean preferences, both off by default,
 * so nothing goes to VLC until the user turns them on.
 */
package com.bravazo.sharedlibrary

import android.content.Context

class VideoUtils {
    companion object {
        /**
         * True when the video named name goes to VLC: "allowVLC" is on and so is the switch of its
         * extension ("vlcMKV" for "clip.mkv"; SettingsVLCActivity). A name without a dot never does.
         */
        @JvmStatic
        fun isVLC(context: Context, name: String?): Boolean {
            val preferences = SystemUtils.preferences(context)
            if (name == null || !name.contains('.') || !preferences.getBoolean("allowVLC", false)) return false
            // Example: "trip.final.mp4" reads "vlcMP4", since only the text after the last dot
            // counts.
            return preferences.getBoolean("vlc" + name.substringAfterLast('.').uppercase(), false)
        }
    }
}
