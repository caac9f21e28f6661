// Stands in for the app's server for local runs and tests (not the real server): the list of backup
// channels and the one it names, a CDN stand-in that relays WebSockets on the http port to this
// server's TCP port and data plane, one binary message a frame.
package ru.calneria.stub

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.java_websocket.WebSocket

internal const val ALT_PATH = "/alt/"

internal val altChannelHandlers: Map<String, Handler> = mapOf(
    "get_alt_channels" to { ctx, _ ->
        val base = "ws://${ctx.server.host}:${ctx.server.httpPort}$ALT_PATH"
        obj("channels" to listOf(obj("id" to "stub-cdn", "name" to "CDN", "priority" to 1, "transport" to "cdn",
            "url" to base + "api", "data_plane_url" to base + "data")))
    },
)

/** One backup-channel WebSocket joined to [port] on this server: each frame `[u32 len][len bytes]` is one binary message. */
internal class AltRelay(private val ws: WebSocket, host: String, port: Int) {
    private val socket = Socket(host, port).apply { tcpNoDelay = true }

    init {
        thread(isDaemon = true, name = "stub-alt-relay") {
            try {
                val inp = DataInputStream(BufferedInputStream(socket.getInputStream()))
                while (true) {
                    val len = inp.readInt()
                    if (len !in 0..30_000_000) break
                    val frame = ByteBuffer.allocate(4 + len).putInt(len)
                    inp.readFully(frame.array(), 4, len)
                    ws.send(frame.array())
                }
            } catch (_: Exception) {
            } finally {
                ws.close()
            }
        }
    }

    fun send(bytes: ByteBuffer) {
        try {
            socket.getOutputStream().write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining())
        } catch (_: IOException) {
            ws.close()
        }
    }

    fun close() = runCatching { socket.close() }
}
