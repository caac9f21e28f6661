/*
 * Buffers written bytes and sends each complete frame as one binary WebSocket message, where a
 * frame is a 4-byte big-endian length followed by that many bytes.
 */
package ru.calneria.app.proxy

import java.io.ByteArrayOutputStream
import java.io.OutputStream

import okhttp3.WebSocket

import okio.ByteString

/** Writes use the same Calneria length-prefixed framing. Each WS binary msg = exactly one Calneria frame. */
class CdnOutputStream(private val ws: WebSocket) : OutputStream() {
    private val buf = ByteArrayOutputStream()

    override fun write(b: Int) {
        buf.write(b); emitCompleteFrames()
    }
    override fun write(b: ByteArray, off: Int, len: Int) {
        buf.write(b, off, len); emitCompleteFrames()
    }
    override fun flush() { /* frames flushed on completeness */ }

    @Synchronized
    private fun emitCompleteFrames() {
        while (true) {
            val raw = buf.toByteArray()
            if (raw.size < 4) return
            val len = ((raw[0].toInt() and 0xff) shl 24) or ((raw[1].toInt() and 0xff) shl 16) or
                    ((raw[2].toInt() and 0xff) shl 8) or (raw[3].toInt() and 0xff)
            // A length outside this range drops everything buffered rather than waiting for it.
            if (len < 0 || len > 30_000_000) { buf.reset(); return }
            val total = 4 + len
            if (raw.size < total) return
            ws.send(ByteString.of(*raw.copyOfRange(0, total)))
            // Bytes past the sent frame are kept, so one write can emit several frames: 9 bytes
            // buffered with length 2 sends 6 and keeps 3.
            buf.reset(); if (raw.size > total) buf.write(raw, total, raw.size - total)
        }
    }
}
