package com.bravazo.sharedlibrary

import com.bravazo.sharedlibrary.tasks.ICancelTask

/**
 * Marks the running thread as fetching a video's poster (its still image) for a request that began
 * at startedAt (SystemClock.elapsedRealtime) on behalf of task, if any. Scopes nest: enter returns
 * a token, and exit with it puts back the scope that was active before.
 */
class VideoPosterRequestContext private constructor(val startedAt: Long, val task: ICancelTask?) {
    private var previous: VideoPosterRequestContext? = null

    companion object {
        private val active = ThreadLocal<VideoPosterRequestContext?>()

        @JvmStatic
        fun enter(startedAt: Long, task: ICancelTask?): Any {
            val context = VideoPosterRequestContext(startedAt, task)
            context.previous = active.get()
            active.set(context)
            return context
        }

        @JvmStatic
        fun exit(token: Any?) {
            val context = token as? VideoPosterRequestContext ?: return
            if (active.get() === context) active.set(context.previous)
        }
    }
}
