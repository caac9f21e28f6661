package ru.calneria.app.testing

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The app's main link to a stub server on [serverPort]: the app connects to 9095 here and each
 * connection is piped to the server. [drop] breaks the connections it carries, as a network blip
 * does; [cut] also refuses new ones.
 */
class MainLink(private val serverPort: Int) : AutoCloseable {
    private val listener = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 9095)) }
    private val sockets = CopyOnWriteArrayList<Socket>()

    init {
        thread(isDaemon = true) {
            while (true) {
                val app = try { listener.accept() } catch (_: IOException) { break }
                val server = Socket("127.0.0.1", serverPort)
                sockets += app
                sockets += server
                pipe(app, server)
                pipe(server, app)
            }
        }
    }

    private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { from.close() }
        runCatching { to.close() }
    }

    fun drop() {
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
    }

    fun cut() {
        listener.close()
        drop()
    }

    override fun close() = cut()
}
