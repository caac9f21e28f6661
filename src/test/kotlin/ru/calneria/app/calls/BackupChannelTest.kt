/*
 * Checks what happens when the app moves to a backup channel. The server is told, chat peers
 * receive a user_fallback event, and FallbackMode starts refusing heavy media until the primary
 * channel is marked again. A loopback ServerSocket answers WebSocket upgrades so that a connection
 * through the configured CDN channel can open. The channel store is filled first, connectAlt is
 * called next, and only then are the events and FallbackMode checked. ChannelSwitcher and
 * FallbackMode are shared across tests, so tearDown puts the primary channel back and closes the
 * fake CDN.
 */
package ru.calneria.app.calls

import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.waitFor
import ru.calneria.app.transport.AltChannelStore
import ru.calneria.app.transport.ChannelSwitcher
import ru.calneria.app.transport.FallbackMode
import ru.calneria.app.transport.FallbackPeers

@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class BackupChannelTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()

    /** A CDN channel's WebSocket end: answers each upgrade, so a connection through it opens. */
    private val cdn = ServerSocket(0, 10, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            // The loop runs until tearDown closes the server socket; accept then throws and the
            // loop ends.
            while (true) {
                val s = try { server.accept() } catch (_: Exception) { break }
                // Reads the request headers up to the blank line that ends them, and takes the
                // value of the Sec-WebSocket-Key header.
                val key = s.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }
                    .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
                // The WebSocket handshake requires the accept value to be the Base64 of the SHA-1
                // of the key with the protocol's fixed GUID appended; a client rejects a 101
                // response without it.
                val accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                    "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            }
        }
    }

    @After
    fun tearDown() {
        // Switches back to the primary, so a failed test does not leave the shared switcher on the
        // backup for later tests. Closing cdn also stops its accept thread.
        ChannelSwitcher.markPrimary()
        cdn.close()
    }

    @Test
    fun onABackupChannelPeersAreToldAndHeavyMediaIsHeldBackUntilThePrimaryReturns() {
        val me = app.signIn("Pavel")
        StubPeer("Raya").use { peer ->
            peer.call("create_chat", "type" to "direct", "user_id" to me)
            // The only listed channel points at the fake CDN on its ephemeral port.
            AltChannelStore.updateFromServer(
                """{"channels":[{"id":"cdn1","priority":1,"transport":"cdn","url":"ws://127.0.0.1:${cdn.localPort}/"}]}"""
            )
            // The !! asserts that the connection opened; it is closed at once, because only the
            // switch to the backup is under test.
            ChannelSwitcher.connectAlt("127.0.0.1", 9095, dataPlane = false)!!.close()

            // The switch to the backup tells the server, which tells the peers of the chats.
            val entered = peer.event("user_fallback")
            assertEquals(me, entered["user_id"]!!.jsonPrimitive.content)
            assertEquals("true", entered["active"]!!.jsonPrimitive.content)
            assertTrue(FallbackMode.onBackup.value)
            // Video is refused on the backup even at 1,000 bytes.
            assertEquals("На резервном канале видео не отправляется", FallbackMode.blockedOnBackup("video/mp4", "clip.mp4", 1_000))
            // A 5,000,000-byte JPEG still passes, so size alone does not refuse photos.
            assertNull(FallbackMode.blockedOnBackup("image/jpeg", "cat.jpg", 5_000_000))
            // A text document of exactly 100 × 1024 = 102,400 bytes passes, and the upper-case
            // extension is still accepted.
            assertNull(FallbackMode.blockedOnBackup("text/plain", "Notes.TXT", 100 * 1024))
            // One byte more, 102,401, is refused as too large.
            assertEquals(
                "Документ больше 100 КБ — на резервном канале не отправится",
                FallbackMode.blockedOnBackup("text/plain", "notes.txt", 100 * 1024 + 1),
            )
            // A small PDF is refused because of its type, whatever its size.
            assertEquals(
                "На резервном канале можно отправлять только фото, голосовые и небольшие документы .md/.txt",
                FallbackMode.blockedOnBackup("application/pdf", "report.pdf", 1_000),
            )

            // A peer's own backup mode reaches this side too (the chat header shows it).
            peer.call("fallback_enter")
            // waitFor polls until the peer's fallback state has arrived on this side.
            waitFor { FallbackPeers.isOnFallback(peer.userId) }

            // Back on the primary: the server hears of it and nothing is held back any more.
            ChannelSwitcher.markPrimary()
            // Returning to the primary sends a second user_fallback event, this time with active
            // set to false.
            assertEquals("false", peer.event("user_fallback")["active"]!!.jsonPrimitive.content)
            assertNull(FallbackMode.blockedOnBackup("video/mp4", "clip.mp4", 1_000))
        }
    }
}
