/*
 * Each key's last refresh time is stored as milliseconds under "refresh_" + key in default
 * preferences. doingBackgroundRefresh and doingForegroundRefresh both just stamp the current time,
 * so either kind delays the other. The should-checks and hasRefreshedSince compare that stamp with
 * now, and a key never refreshed reads as 0, which is always due.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.preference.PreferenceManager

/**
 * When an album list or an album is loaded again from its source. Each key (an album id, or the
 * tab's LocalTabHelper.refreshVariable) keeps the time of its last refresh.
 */
class RefreshUtils {
    companion object {
        // A background reload waits this long after the last one; albums of more than
        // LARGE_ALBUM items wait LARGE_INTERVAL, their reload being costly.
        const val BACKGROUND_INTERVAL = 5 * 60 * 1000L
        const val LARGE_ALBUM = 500
        const val LARGE_INTERVAL = 30 * 60 * 1000L
        // A refresh asked for within this long of the last one is taken to be still running.
        const val FOREGROUND_GAP = 10 * 1000L

        private fun variable(key: String) = "refresh_$key"

        private fun lastRefresh(context: Context, key: String): Long =
            PreferenceManager.getDefaultSharedPreferences(context).getLong(variable(key), 0L)

        private fun mark(context: Context, key: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(variable(key), System.currentTimeMillis()).apply()
        }

        @JvmStatic
        fun doingBackgroundRefresh(context: Context, key: String) = mark(context, key)

        @JvmStatic
        fun doingForegroundRefresh(context: Context, key: String) = mark(context, key)

        /** Whether to reload what is shown, count items, without being asked. */
        @JvmStatic
        fun shouldBackgroundRefresh(context: Context, key: String, count: Int): Boolean {
            val elapsed = System.currentTimeMillis() - lastRefresh(context, key)
            // A clock set back counts as due.
            if (elapsed < 0)
                return true
            // E.g. 10 minutes after the last refresh: 600 items need 30 minutes, so false; 100
            // items need 5, so true.
            return elapsed >= if (count > LARGE_ALBUM) LARGE_INTERVAL else BACKGROUND_INTERVAL
        }

        /**
         * Whether to reload when the user asks: yes, unless a refresh of a non-empty view started
         * moments ago. A count of -1 means nothing is shown yet.
         */
        @JvmStatic
        fun shouldForegroundRefresh(context: Context, key: String, count: Int): Boolean {
            // Nothing shown yet (0 or -1): always reload.
            if (count <= 0)
                return true
            val elapsed = System.currentTimeMillis() - lastRefresh(context, key)
            // E.g. 4 seconds after the last refresh gives false, 12 seconds gives true.
            return elapsed < 0 || elapsed >= FOREGROUND_GAP
        }

        /** Whether the key was refreshed after time, e.g. by another screen while this one was paused. */
        @JvmStatic
        fun hasRefreshedSince(context: Context, time: Long, key: String): Boolean = lastRefresh(context, key) > time
    }
}
