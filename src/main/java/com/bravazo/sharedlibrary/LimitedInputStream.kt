/*
 * Wraps another stream and reports end of stream once a byte budget runs out. Each read and skip
 * asks the wrapped stream for no more than the budget left and subtracts what it got back. mark
 * and reset save and restore the budget along with the wrapped stream's own mark.
 */
package com.bravazo.sharedlibrary

import java.io.FilterInputStream
import java.io.InputStream

/** Reads at most limit bytes of the stream, then reports its end. Closing closes the stream. */
class LimitedInputStream(input: InputStream, private var remaining: Long) : FilterInputStream(input) {
    private var mark = 0L

    override fun read(): Int {
        if (remaining <= 0)
            return -1
        val b = super.read()
        if (b >= 0)
            remaining--
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining <= 0)
            return -1
        // With 10 bytes left, a request for 4096 asks the wrapped stream for only 10; a result of
        // -1 or 0 leaves the budget unchanged.
        val n = super.read(b, off, minOf(len.toLong(), remaining).toInt())
        if (n > 0)
            remaining -= n
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = super.skip(minOf(n, remaining))
        remaining -= skipped
        return skipped
    }

    override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()

    @Synchronized
    override fun mark(readlimit: Int) {
        super.mark(readlimit)
        mark = remaining
    }

    @Synchronized
    override fun reset() {
        super.reset()
        remaining = mark
    }
}
