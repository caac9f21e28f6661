/*
 * Turns a blocking queue of byte arrays into an InputStream. Reads consume the current array, and
 * ensureBuffered waits on the queue for the next one once it is used up. An empty array or an
 * interrupted wait ends the stream.
 */
package ru.calneria.app.proxy

import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue

/** Blocking input stream over a queue of binary WS frames. Returns -1 when an empty frame arrives. */
class CdnInputStream(private val queue: LinkedBlockingQueue<ByteArray>) : InputStream() {
    @Volatile private var closed = false
    private var current = ByteArray(0)
    private var pos = 0

    override fun read(): Int {
        if (!ensureBuffered()) return -1
        return current[pos++].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!ensureBuffered()) return -1
        // A read never spans two queued arrays: with 3 bytes left and len 10, it returns 3.
        val n = minOf(len, current.size - pos)
        System.arraycopy(current, pos, b, off, n)
        pos += n
        return n
    }

    private fun ensureBuffered(): Boolean {
        if (closed) return false
        while (pos >= current.size) {
            val next = try { queue.take() } catch (_: InterruptedException) { return false }
            // Once set, closed makes every later read return -1 without touching the queue.
            if (next.isEmpty()) { closed = true; return false }
            current = next; pos = 0
        }
        return true
    }
}
