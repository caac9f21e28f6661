/*
 * Checks how TransportManager.api frames requests and handles errors, against a socket server
 * inside this class. The server thread reads length-prefixed JSON requests and queues each one for
 * the test. It answers each with the current `reply`, under the request's id and method. Before
 * each test the transport connects with a saved token, and after it the transport disconnects and
 * the server closes. Tests set `reply` before a call and then read the queued request through
 * nextRequest.
 */
package ru.calneria.app.transport

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A bare Application is configured, so the app's own application class does not start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransportApiTest {

    /**
     * JUnit builds a new instance, and so a new server, for each test; only the first accepted
     * connection is served.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    /**
     * Handed from the server thread to the test thread.
     */
    private val requests = LinkedBlockingQueue<JsonObject>()
    /**
     * Volatile because the test thread swaps it between calls while the server thread reads it for
     * each answer.
     */
    @Volatile private var reply: JsonObject = buildJsonObject { put("ok", true) }

    init {
        // Reads 4-byte length + JSON frames and answers each request with [reply].
        thread(isDaemon = true) {
            // If the server socket is closed before any client connects, the thread ends without
            // serving.
            val s = try { server.accept() } catch (_: Exception) { return@thread }
            val input = DataInputStream(s.getInputStream())
            val output = DataOutputStream(s.getOutputStream())
            while (true) {
                // Any read failure, such as the client disconnecting in tearDown, ends the loop.
                val bytes = try { ByteArray(input.readInt()).also { input.readFully(it) } } catch (_: Exception) { break }
                val req = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
                requests.put(req)
                // The answer repeats the request's id and method, so it comes back as the response
                // frame to that very request.
                val resp = buildJsonObject {
                    put("id", req["id"]!!)
                    put("msg_type", "response")
                    put("method", req["method"]!!)
                    put("payload", reply)
                }.toString().toByteArray()
                output.writeInt(resp.size); output.write(resp); output.flush()
            }
        }
    }

    @Before
    fun connect() = runBlocking {
        // Set before connecting; the first test expects it as the "token" field of each request's
        // payload.
        TransportManager.savedToken = "sess-1"
        TransportManager.connect("127.0.0.1", server.localPort)
    }

    @After
    fun tearDown() {
        TransportManager.disconnect()
        server.close()
    }

    /** The next request, past the channel-list refresh that each connect sends. */
    private fun nextRequest(): JsonObject {
        // poll gives null after 5 s of silence, and `!!` then fails the test with a
        // NullPointerException.
        while (true) requests.poll(5, TimeUnit.SECONDS)!!.let { if (it["method"]!!.jsonPrimitive.content != "get_alt_channels") return it }
    }

    @Test
    fun sendsSnakeCaseMethodAndKeysWithSessionToken() = runBlocking {
        reply = buildJsonObject { put("ok", true); put("message", buildJsonObject { put("id", "m1") }) }

        // The arguments are chat id, text, a null reply target, client message id and broadcast
        // flag, as the expected payload below maps them.
        val resp = TransportManager.api.sendMessage("c1", "привет", null, "cm-1", false)

        val req = nextRequest()
        assertEquals("request", req["msg_type"]!!.jsonPrimitive.content)
        assertEquals("send_message", req["method"]!!.jsonPrimitive.content)
        // The null replyTo is left out; the session token is added by the transport.
        val expected = buildJsonObject {
            put("chat_id", "c1"); put("text", "привет"); put("client_msg_id", "cm-1"); put("broadcast", false)
            put("token", "sess-1")
        }
        // JsonObject equality compares every key, so an extra field or a camelCase key fails here.
        assertEquals(expected, req["payload"])
        // The call returns the response payload itself, nested message object included.
        assertEquals("m1", resp["message"]!!.jsonObject["id"]!!.jsonPrimitive.content)
    }

    @Test
    fun okFalseIsReturnedWhereCallersReadOkAndThrownElsewhere() = runBlocking {
        reply = buildJsonObject { put("ok", false); put("error", "NOT_MEMBER") }
        // ApiEndpoints.leaveGroupChat reads "ok" and "error" itself.
        val resp = TransportManager.api.leaveGroupChat("c1")
        assertEquals("NOT_MEMBER", resp["error"]!!.jsonPrimitive.content)
        assertEquals("leave_group_chat", nextRequest()["method"]!!.jsonPrimitive.content)

        reply = buildJsonObject { put("ok", false); put("error", "BLOG_NAME_TAKEN") }
        // Blog creation maps the thrown code to a message.
        val e = assertThrows(ApiException::class.java) { runBlocking { TransportManager.api.blogCreate("b", "") } }
        assertEquals("BLOG_NAME_TAKEN", e.message)
    }
}
