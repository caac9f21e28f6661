// Stands in for the app's server for local runs and tests (not the real server): call signalling
// and the data plane relay, which passes each party's audio and video frames to the other unchanged.
package ru.calneria.stub

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

class Call(val id: String, val callerId: String, val calleeId: String, val video: Boolean) {
    /** ringing, accepted, rejected or ended */
    var status = "ringing"
    fun other(userId: String) = if (userId == callerId) calleeId else callerId
}

/** One party of a call on the data plane, named by its data token. */
class Leg(val call: Call, val userId: String)

internal val callHandlers: Map<String, Handler> = mapOf(
    "set_call_prefs" to { ctx, p -> ctx.me.callPrefs = JsonObject(p - "token"); obj() },
    "call_request" to { ctx, p ->
        val callee = ctx.state.user(p.need("callee_id"))
        if (callee.id == ctx.me.id) throw ApiError("INVALID_USER")
        if (ctx.me.id in callee.blocked) throw ApiError("BLOCKED")
        val call = Call(newId(), ctx.me.id, callee.id, p.bool("is_video") ?: false)
        ctx.state.calls[call.id] = call
        val invite = obj("call_id" to call.id, "caller_name" to ctx.me.displayName, "is_video" to call.video)
        ctx.emit(listOf(callee.id), "incoming_call", invite)
        ctx.wake(listOf(callee.id), JsonObject(obj("kind" to "call") + invite))
        obj("call_id" to call.id)
    },
    "call_accept" to { ctx, p ->
        val call = ctx.call(p)
        if (call.calleeId != ctx.me.id) throw ApiError("FORBIDDEN")
        if (call.status == "accepted") throw ApiError("CALL_ALREADY_ACCEPTED_OTHER_DEVICE")
        if (call.status != "ringing") throw ApiError("CALL_ENDED")
        call.status = "accepted"
        val caller = ctx.state.user(call.callerId)
        val codec = if (caller.callPrefs.bool("prefer_raw_pcm") == true && ctx.me.callPrefs.bool("prefer_raw_pcm") == true) "raw_pcm" else "opus"
        ctx.emit(listOf(caller.id), "call_status_changed", JsonObject(
            obj("call_id" to call.id, "status" to "accepted", "data_token" to ctx.dataToken(call, caller.id),
                "data_port" to ctx.server.dataPort, "codec" to codec) + peerPrefs(ctx.me)))
        JsonObject(obj("call_id" to call.id, "data_token" to ctx.dataToken(call, ctx.me.id),
            "data_plane_port" to ctx.server.dataPort, "codec" to codec) + peerPrefs(caller))
    },
    "call_reject" to { ctx, p ->
        val call = ctx.call(p)
        if (call.calleeId != ctx.me.id) throw ApiError("FORBIDDEN")
        if (call.status != "ringing") throw ApiError("CALL_ENDED")
        call.status = "rejected"
        ctx.emit(listOf(call.callerId, ctx.me.id), "call_status_changed", obj("call_id" to call.id, "status" to "rejected"))
        ctx.wake(listOf(ctx.me.id), obj("kind" to "call_status", "call_id" to call.id, "status" to "rejected"))
        obj()
    },
    "call_end" to { ctx, p ->
        val call = ctx.call(p)
        if (call.status == "ringing" || call.status == "accepted") {
            call.status = "ended"
            ctx.state.dataTokens.values.removeIf { it.call === call }
            val other = call.other(ctx.me.id)
            ctx.emit(listOf(other), "call_ended", obj("call_id" to call.id))
            ctx.wake(listOf(other), obj("kind" to "call_ended", "call_id" to call.id))
        }
        obj()
    },
    "request_data_token" to { ctx, p -> ctx.dataLeg(ctx.call(p), fresh = false) },
    "request_call_reconnect" to { ctx, p -> ctx.dataLeg(ctx.call(p), fresh = true) },
)

/** The call named by `call_id`, which the asking user must be a party of. */
private fun Ctx.call(p: JsonObject): Call =
    state.calls[p.need("call_id")]?.takeIf { me.id == it.callerId || me.id == it.calleeId } ?: throw ApiError("CALL_NOT_FOUND")

private fun Ctx.dataToken(call: Call, userId: String): String =
    state.dataTokens.entries.find { it.value.call === call && it.value.userId == userId }?.key
        ?: hexToken().also { state.dataTokens[it] = Leg(call, userId) }

private fun Ctx.dataLeg(call: Call, fresh: Boolean): JsonObject {
    if (call.status != "accepted") throw ApiError("CALL_NOT_ACTIVE")
    if (fresh) state.dataTokens.values.removeIf { it.call === call && it.userId == me.id }
    return obj("data_token" to dataToken(call, me.id), "data_plane_port" to server.dataPort)
}

private fun peerPrefs(peer: User) = obj(
    "peer_preset" to peer.callPrefs.str("preset"), "peer_bitrate_cap_bps" to peer.callPrefs.int("actual_bitrate_bps"),
    "peer_resolution_max" to peer.callPrefs.str("resolution"), "peer_fps_max" to peer.callPrefs.int("fps"),
)

/** Data plane frames: `[u32 len][u8 type][payload]`, len = 1 + payload size. */
internal class DataPlane(private val server: StubServer) {
    /** "callId/userId" → that party's socket */
    private val legs = ConcurrentHashMap<String, DataOutputStream>()

    /** Handshake 0x01 with the 32-byte data token, answered `len=1, 0x01`; then audio 0x02 and video 0x04 go to the other party. */
    fun session(socket: Socket) {
        val inp = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        if (inp.readInt() != 33 || inp.readUnsignedByte() != 0x01) return
        val token = ByteArray(32).also { inp.readFully(it) }.joinToString("") { "%02x".format(it) }
        val leg = synchronized(server.state) { server.state.dataTokens[token] } ?: return
        val key = leg.call.id + "/" + leg.userId
        legs[key] = out
        write(out, 0x01, ByteArray(0))
        val peerKey = leg.call.id + "/" + leg.call.other(leg.userId)
        try {
            while (true) {
                val len = inp.readInt()
                if (len !in 1..200_000) break
                val type = inp.readUnsignedByte()
                val body = ByteArray(len - 1).also { inp.readFully(it) }
                if (type == 0x02 || type == 0x04) legs[peerKey]?.let { write(it, type, body) }
            }
        } finally {
            legs.remove(key, out)
        }
    }

    private fun write(out: DataOutputStream, type: Int, body: ByteArray) {
        try {
            synchronized(out) { out.writeInt(body.size + 1); out.writeByte(type); out.write(body); out.flush() }
        } catch (_: IOException) {}
    }
}
