package ru.calneria.app.testing

import android.os.Looper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The other party on the calls' data plane (port 9096): the handshake with its data token, then
 * the frames the relay passes on, read on a thread of its own into [received] (type, payload).
 */
class DataPlanePeer(token: String, port: Int = 9096) : AutoCloseable {
    private val socket = Socket("127.0.0.1", port)
    private val out = DataOutputStream(socket.getOutputStream())
    val received = LinkedBlockingQueue<Pair<Int, ByteArray>>()

    init {
        val inp = DataInputStream(socket.getInputStream())
        send(0x01, token.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        check(inp.readInt() == 1 && inp.readUnsignedByte() == 0x01) { "data plane handshake refused" }
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val len = inp.readInt()
                    val type = inp.readUnsignedByte()
                    received.put(type to ByteArray(len - 1).also { inp.readFully(it) })
                }
            }
        }
    }

    fun send(type: Int, payload: ByteArray) {
        out.writeInt(payload.size + 1); out.writeByte(type); out.write(payload); out.flush()
    }

    override fun close() = socket.close()
}

/** A microphone that gives 20 ms of silence every 20 ms, as a real one paces the capture loop (Robolectric's returns at once). */
fun pacedMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(20)
        return sizeInShorts
    }
})

/**
 * Runs the main looper (and its clock, for frames and delays) until [done] holds, while other
 * threads do their part; fails after [timeoutMs].
 */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
