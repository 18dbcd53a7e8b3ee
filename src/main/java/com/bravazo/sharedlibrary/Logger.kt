package com.bravazo.sharedlibrary

import android.util.Log

import java.io.PrintWriter
import java.io.StringWriter

/**
 * The shared log. Lines go to logcat and are kept in logBuilder, which the send-logs action mails
 * while debugging is on (SelectAlbumActivity.checkLogging empties it when debugging is off).
 */
class Logger {
    companion object {
        // The buffer is dropped once it passes this many characters, to avoid running out of memory.
        const val LOG_SIZE = 65536
        const val TAG = "flickfolio"

        @JvmField
        var logBuilder: StringBuilder = StringBuilder()

        @JvmStatic
        fun log(line: String?) {
            log(line, null as Throwable?)
        }

        @JvmStatic
        fun log(t: Throwable?) {
            log("", t)
        }

        @JvmStatic
        fun log(line: String?, detail: String?) {
            log("$line $detail")
        }

        @JvmStatic
        fun log(line: String?, t: Throwable?) {
            try {
                val text = line ?: ""
                if (t == null) Log.i(TAG, text) else Log.i(TAG, text, t)
                synchronized(this) {
                    if (logBuilder.length > LOG_SIZE)
                        logBuilder = StringBuilder()
                    logBuilder.append(text).append('\n')
                    if (t != null) {
                        val sw = StringWriter()
                        t.printStackTrace(PrintWriter(sw))
                        logBuilder.append(sw).append('\n')
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }
}
