/*
 * Checks how ChannelSwitcher picks a backup channel from the list held by AltChannelStore. A local
 * socket answers any WebSocket upgrade, so a channel pointing at it opens, while a second channel
 * points at a port that nothing listens on. The test expects the working channel to be used for
 * the API, and no channel for the data plane. It also expects only the working channel from
 * checkAll, and no connection at all once the dead channel is forced.
 */
package ru.calneria.app.transport

import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.proxy.ProxyManager

/**
 * A bare Application is configured, so the app's own application class does not start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChannelSwitcherTest {

    /**
     * Port 0 lets the OS pick a free port on loopback, and 10 is the accept backlog.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())

    init {
        // Answers every WebSocket upgrade, so the channel pointing here opens.
        thread(isDaemon = true) {
            while (true) {
                // tearDown closes the server socket, which makes accept throw and ends this loop.
                val s = try { server.accept() } catch (_: Exception) { break }
                // Reads the request headers up to the blank line and keeps the value of the key
                // header.
                val key = s.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }
                    .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
                // The WebSocket handshake's accept value is the Base64 of the SHA-1 of the key
                // followed by the protocol's fixed GUID. A client refuses the upgrade if it
                // differs.
                val accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                // The socket is left open after the 101, so the connection stays up until the
                // client closes it.
                s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                    "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            }
        }
    }

    @After
    fun tearDown() {
        // Reset because the forced id is set on ChannelSwitcher itself and would otherwise carry
        // into later tests.
        ChannelSwitcher.forcedChannelId = null
        server.close()
    }

    @Test
    fun connectsThroughFirstWorkingChannelUnlessAnotherIsForced() {
        // The socket is closed as soon as its free port is read, so connecting to that port is
        // expected to fail.
        val deadPort = ServerSocket(0).use { it.localPort }
        AltChannelStore.updateFromServer(
            """{"channels":[
              {"id":"live","priority":2,"transport":"cdn","url":"ws://127.0.0.1:${server.localPort}/"},
              {"id":"dead","priority":1,"transport":"cdn","url":"ws://127.0.0.1:$deadPort/"}]}"""
        )

        // Whatever order the priorities give, only "live" completes the handshake, so a CDN
        // connection is expected.
        val conn = ChannelSwitcher.connectAlt("api.host", 9095, dataPlane = false)
        assertTrue(conn is ProxyManager.Connection.Cdn)
        assertEquals(ChannelStatus.ALT, ChannelSwitcher.state.value.status)
        conn!!.close()

        // "live" has no data_plane_url, so the data plane finds no channel.
        assertNull(ChannelSwitcher.connectAlt("api.host", 9096, dataPlane = true))
        // The status follows the latest attempt: after the failed data-plane search it is NONE,
        // not the earlier ALT.
        assertEquals(ChannelStatus.NONE, ChannelSwitcher.state.value.status)

        // checkAll needs a remembered target, so one is set first; its result lists only the
        // channels that answered.
        ChannelSwitcher.rememberTarget("api.host", 9095)
        assertEquals(listOf("live"), runBlocking { ChannelSwitcher.checkAll() }.map { it.id })

        // With a channel forced, the working "live" is not tried in its place, so the result is
        // null.
        ChannelSwitcher.forcedChannelId = "dead"
        assertNull(ChannelSwitcher.connectAlt("api.host", 9095, dataPlane = false))
    }
}
