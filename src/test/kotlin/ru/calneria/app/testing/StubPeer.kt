/*
 * Connects one more user to the stub server over a plain TCP socket, with frames of a 4-byte
 * big-endian length followed by that many UTF-8 bytes of JSON. The constructor starts a daemon
 * reader thread first and only then registers, because `call` blocks on a queue that only this
 * thread fills. The reader sorts incoming frames by msg_type: responses go to one queue and are
 * matched to calls by id, and events go to another that `event` drains. Closing the peer closes
 * the socket, and that ends the reader thread.
 */
package ru.calneria.app.testing

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A second user as a plain protocol client of the stub server: `call` sends one request (a
 * JsonElement value goes as it is, e.g. an array) and returns its payload; `event` waits for a pushed event.
 */
class StubPeer(name: String, port: Int = 9095) : AutoCloseable {
    /**
     * Connects in the constructor, so building a StubPeer fails at once when nothing listens on
     * [port].
     */
    private val socket = Socket("127.0.0.1", port)
    private val out = DataOutputStream(socket.getOutputStream())
    /**
     * Request ids start at 1 and are never reused within one peer, so a response can be matched to
     * its call.
     */
    private val ids = AtomicInteger(1)
    private val responses = LinkedBlockingQueue<JsonObject>()
    private val events = LinkedBlockingQueue<JsonObject>()
    /**
     * Assigned at the end of init from the register response.
     */
    val token: String
    val userId: String

    init {
        // This thread must run before the register call below, since `call` waits on `responses`.
        thread(isDaemon = true) {
            val inp = DataInputStream(socket.getInputStream())
            // When the socket closes or the stream ends, readInt throws and runCatching ends the
            // thread quietly. A frame without msg_type also throws here and stops the reader.
            runCatching {
                while (true) {
                    val buf = ByteArray(inp.readInt()).also { inp.readFully(it) }
                    val frame = Json.parseToJsonElement(String(buf, Charsets.UTF_8)).jsonObject
                    if (frame["msg_type"]!!.jsonPrimitive.content == "event") events.put(frame) else responses.put(frame)
                }
            }
        }
        // `call` adds no token for "register", so this call never reads `token` before it is set.
        val r = call("register", "email" to AppRule.email(name), "password" to AppRule.PASSWORD, "display_name" to name)
        token = r["session_token"]!!.jsonPrimitive.content
        userId = r["user_id"]!!.jsonPrimitive.content
    }

    /**
     * Each value becomes JSON as follows: a JsonElement as it is, numbers and booleans as JSON
     * numbers and booleans, and a List as an array of strings (listOf(1, null) gives ["1", null]).
     * Anything else goes by toString, and null becomes JSON null.
     */
    fun call(method: String, vararg fields: Pair<String, Any?>): JsonObject {
        val id = ids.getAndIncrement()
        val payload = buildJsonObject {
            if (method != "register") put("token", token)
            fields.forEach { (k, v) ->
                put(k, if (v is JsonElement) v else if (v is Number) JsonPrimitive(v) else if (v is Boolean) JsonPrimitive(v)
                else if (v is List<*>) JsonArray(v.map { JsonPrimitive(it?.toString()) }) else JsonPrimitive(v?.toString()))
            }
        }
        val bytes = buildJsonObject {
            put("id", id); put("msg_type", "request"); put("method", method); put("payload", payload)
        }.toString().toByteArray(Charsets.UTF_8)
        // The length and the bytes are written under one lock, so frames from calls on different
        // threads don't interleave.
        synchronized(out) { out.writeInt(bytes.size); out.write(bytes); out.flush() }
        while (true) {
            // Each frame is awaited for up to 10 s. A frame with another id, such as a late answer
            // to an earlier call, is dropped, not requeued.
            val frame = responses.poll(10, TimeUnit.SECONDS) ?: error("no response to $method")
            if (frame["id"]!!.jsonPrimitive.int == id) return frame["payload"]!!.jsonObject
        }
    }

    /** The next event named [method] (others are skipped), or an error after [timeoutMs]. */
    fun event(method: String, timeoutMs: Long = 10_000): JsonObject {
        // The deadline is fixed once, so skipped events don't lengthen the wait. With no time
        // left, poll returns null at once unless an event is already queued.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val frame = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no $method event")
            // Events with other names are removed for good, so a later `event` call won't see
            // them.
            if (frame["method"]!!.jsonPrimitive.content == method) return frame["payload"]!!.jsonObject
        }
    }

    override fun close() = socket.close()
}
