/*
 * Tests ApiEndpoints over the real TransportManager against a fake peer on a loopback socket,
 * which reads length-prefixed JSON request frames and writes back responses. Each test either sets
 * what chat_roles_list returns or reads the get_messages payloads the server recorded. It then
 * checks how ApiEndpoints decodes a reply or builds a request. The server thread and the
 * connection are set up in the constructor, so each test instance gets its own, and tearDown
 * closes both.
 */
package ru.calneria.app.data.api

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.transport.TransportManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiEndpointsTest {

    /**
     * Port 0 lets the system pick a free port, which is read back as localPort when connecting.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())

    /** What the fake server answers to chat_roles_list. */
    @Volatile private var rolesReply = "{}"

    /** The payloads of the get_messages requests the fake server got. */
    private val messageRequests = CopyOnWriteArrayList<JsonObject>()

    init {
        // A tiny peer: answers each request frame with a response frame of the same id.
        thread(isDaemon = true) {
            // Only one connection is accepted; if the socket is closed first, the thread just
            // ends.
            val s = try { server.accept() } catch (_: Exception) { return@thread }
            val input = DataInputStream(s.getInputStream())
            val output = DataOutputStream(s.getOutputStream())
            while (true) {
                val req = try {
                    // A frame is a 4-byte length followed by that many bytes of JSON; any read or
                    // parse failure, such as the socket closing in tearDown, ends the loop.
                    Json.parseToJsonElement(String(ByteArray(input.readInt()).also { input.readFully(it) })).jsonObject
                } catch (_: Exception) { break }
                val method = req["method"]!!.jsonPrimitive.content
                if (method == "get_messages") messageRequests += req["payload"]!!.jsonObject
                val reply = buildJsonObject {
                    put("id", req["id"]!!)
                    put("msg_type", "response")
                    put("method", method)
                    put("payload", Json.parseToJsonElement(if (method == "chat_roles_list") rolesReply else """{"ok":true}"""))
                }.toString().toByteArray()
                output.writeInt(reply.size)
                output.write(reply)
                output.flush()
            }
        }
        runBlocking { TransportManager.connect("127.0.0.1", server.localPort) }
    }

    @After
    fun tearDown() {
        TransportManager.disconnect()
        server.close()
    }

    @Test
    fun rolesListDecodesRolesAndSkipsOnesWithoutId() = runBlocking {
        rolesReply = """{"ok":true,"roles":[
            {"role_id":"r1","name":"Модератор","color":"#ff0000","is_builtin":true,"member_count":3},
            {"name":"без id"}]}"""

        val roles = ApiEndpoints.chatRolesList("chat-1")

        // The entry without role_id is dropped. Fields absent from the reply come back as null or
        // 0, while member_count 3 fills the last field.
        assertEquals(listOf(ChatRoleInfo("r1", "Модератор", "#ff0000", null, null, true, 0, 3)), roles)
    }

    @Test
    fun rolesListIsEmptyWhenServerRefuses() = runBlocking {
        // An ok of false wins over the roles array that comes with it.
        rolesReply = """{"ok":false,"error":"FORBIDDEN","roles":[{"role_id":"r1"}]}"""

        assertEquals(emptyList<ChatRoleInfo>(), ApiEndpoints.chatRolesList("chat-1"))
    }

    @Test
    fun newMessagesAreAskedForPastTheGivenPoint() = runBlocking {
        ApiEndpoints.getNewMessages("chat-1", after = "2026-12-18T10:00:00Z")

        assertEquals("2026-12-18T10:00:00Z", messageRequests.single()["after"]!!.jsonPrimitive.content)
    }
}
