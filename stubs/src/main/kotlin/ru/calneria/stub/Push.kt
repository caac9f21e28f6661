// Stands in for the app's server for local runs and tests (not the real server): push device
// registrations and the push2 WebSocket at /push/v2/ws/{token} (wakes, and accept/reject/end of calls);
// the same port carries the backup channel relay at /alt/ (AltChannels.kt).
package ru.calneria.stub

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class Device(val uid: String, val userId: String, val topic: String, val createdAt: String) {
    var lastSeenAt = createdAt
}

internal val pushHandlers: Map<String, Handler> = mapOf(
    "push_register" to { ctx, p ->
        val uid = p.need("device_uid")
        val old = ctx.state.devices[uid]
        val device = if (old?.userId == ctx.me.id) old.apply { lastSeenAt = ctx.state.stamp() }
        else Device(uid, ctx.me.id, hexToken(), ctx.state.stamp())
        ctx.state.devices[uid] = device
        ctx.conn?.deviceUid = uid
        obj("topic" to device.topic)
    },
    "push_unregister" to { ctx, p -> ctx.removeDevice(p); obj() },
    "push_revoke" to { ctx, p -> ctx.removeDevice(p); obj() },
    "push_list_devices" to { ctx, _ ->
        obj("devices" to ctx.state.devices.values.filter { it.userId == ctx.me.id }.map {
            obj("device_uid" to it.uid, "topic" to it.topic, "platform" to "android", "encrypted" to false,
                "created_at" to it.createdAt, "last_seen_at" to it.lastSeenAt)
        })
    },
    // The push token may come as "token", where the session token would stand: the user is then
    // the one this connection is bound to.
    "push2_register" to { ctx, p ->
        val token = p.str("push_token") ?: p.need("token")
        val user = ctx.user ?: ctx.conn?.userId?.let { ctx.state.users[it] } ?: throw ApiError("UNAUTHORIZED")
        if (!token.matches(Regex("[0-9a-f]{64}"))) throw ApiError("INVALID_TOKEN")
        ctx.state.push2Tokens[token] = user.id
        obj()
    },
)

private fun Ctx.removeDevice(p: JsonObject) {
    val uid = p.need("device_uid")
    if (state.devices[uid]?.userId != me.id) throw ApiError("NOT_FOUND")
    state.devices -= uid
}

/** The push2 WebSocket: one socket per registered push token, bound to that token's user; under [ALT_PATH], backup channel relays. */
internal class Push2Server(private val server: StubServer) :
    WebSocketServer(InetSocketAddress(server.host, server.httpPort)) {

    init {
        isReuseAddr = true
        isDaemon = true
    }

    override fun onOpen(ws: WebSocket, handshake: ClientHandshake) {
        val path = handshake.resourceDescriptor.substringBefore('?')
        if (path.startsWith(ALT_PATH)) {
            try { ws.setAttachment(AltRelay(ws, server.host, if (path == ALT_PATH + "data") server.dataPort else server.tcpPort)) }
            catch (e: IOException) { ws.close() }
            return
        }
        val userId = synchronized(server.state) { server.state.push2Tokens[path.removePrefix("/push/v2/ws/")] }
        if (!path.startsWith("/push/v2/ws/") || userId == null) ws.close(CloseFrame.POLICY_VALIDATION, "unknown push token")
        else ws.setAttachment(userId)
    }

    /** `{action: accept|reject|end, call_id, req_id}` → `{type: "<action>_reply", req_id, ok, …}` */
    override fun onMessage(ws: WebSocket, text: String) {
        val userId = ws.getAttachment<Any>() as? String ?: return
        val msg = try { Json.parseToJsonElement(text).jsonObject } catch (e: RuntimeException) { return }
        val action = msg.str("action") ?: return
        val ctx = Ctx(server, null)
        val result = server.handle(ctx, "call_$action", msg, asUser = userId)
        ws.send(JsonObject(obj("type" to action + "_reply", "req_id" to msg["req_id"]) + result).toString())
        ctx.flush()
    }

    fun send(userIds: Set<String>, wake: JsonObject) {
        val text = wake.toString()
        connections.filter { it.getAttachment<Any>() as? String in userIds && it.isOpen }.forEach { it.send(text) }
    }

    override fun onMessage(ws: WebSocket, bytes: ByteBuffer) {
        (ws.getAttachment<Any>() as? AltRelay)?.send(bytes)
    }

    override fun onClose(ws: WebSocket, code: Int, reason: String, remote: Boolean) {
        (ws.getAttachment<Any>() as? AltRelay)?.close()
    }
    override fun onStart() {}
    override fun onError(ws: WebSocket?, ex: Exception) {
        if (ws == null) System.err.println("push2 WebSocket on ${server.host}:${server.httpPort} failed: $ex")
    }
}
