// Stands in for the app's server for local runs and tests (not the real server): in-memory state,
// the TCP frame protocol on 9095, the calls' data plane on 9096 and the push2 WebSocket on 80; with
// them the VLESS proxy stand-in (Vless.kt) on 8443.
package ru.calneria.stub

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One server with fresh state per instance; [start] listens, [stop] closes every socket. */
class StubServer(
    val host: String = "127.0.0.1",
    val tcpPort: Int = 9095,
    val dataPort: Int = 9096,
    val httpPort: Int = 80,
    val vlessPort: Int = 8443,
) {
    internal val state = State()
    internal val conns = CopyOnWriteArrayList<Conn>()
    internal val dataPlane = DataPlane(this)
    internal val push2 = Push2Server(this)
    private val listeners = CopyOnWriteArrayList<ServerSocket>()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    fun start(): StubServer {
        serve(tcpPort, "stub-tcp") { Conn(this, it).run() }
        serve(dataPort, "stub-data") { dataPlane.session(it) }
        serve(vlessPort, "stub-vless", VlessStub::listener) { VlessStub.session(it) }
        push2.start()
        return this
    }

    fun stop() {
        listeners.forEach { it.close() }
        sockets.forEach { runCatching { it.close() } }
        push2.stop(1000)
    }

    private fun serve(port: Int, name: String, newListener: () -> ServerSocket = ::ServerSocket, session: (Socket) -> Unit) {
        val listener = newListener().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }
        listeners += listener
        thread(isDaemon = true, name = name) {
            while (true) {
                val s = try { listener.accept() } catch (e: IOException) { break }
                s.tcpNoDelay = true
                sockets += s
                thread(isDaemon = true, name = "$name-conn") {
                    try { session(s) } catch (_: IOException) {
                    } finally { sockets -= s; runCatching { s.close() } }
                }
            }
        }
    }

    internal fun dispatch(conn: Conn, frame: JsonObject) {
        val id = frame["id"]?.jsonPrimitive?.intOrNull ?: 0
        val method = frame.str("method") ?: ""
        val ctx = Ctx(this, conn)
        val result = handle(ctx, method, frame["payload"] as? JsonObject ?: JsonObject(emptyMap()))
        conn.send(id, "response", method, result)
        ctx.flush()
    }

    /** Runs one handler under the state lock; [asUser] is set where the caller is known without a token (push2). */
    internal fun handle(ctx: Ctx, method: String, payload: JsonObject, asUser: String? = null): JsonObject = try {
        val handler = handlers[method] ?: throw ApiError("UNKNOWN_METHOD")
        synchronized(state) {
            val user = if (asUser != null) state.users[asUser] else state.userByToken(payload.str("token"))
            if (user == null && method !in openMethods) throw ApiError("AUTH_REQUIRED")
            ctx.user = user
            if (user != null) ctx.conn?.let { bind(ctx, it, user.id) }
            ok(handler(ctx, payload))
        }
    } catch (e: ApiError) {
        fail(e.code)
    } catch (e: RuntimeException) {
        fail("BAD_REQUEST")
    }

    /** Binds a connection to a user (null: unbinds), so that user's events reach it. */
    internal fun bind(ctx: Ctx, conn: Conn, userId: String?) {
        val old = conn.userId
        if (old == userId) return
        conn.userId = userId
        if (old != null) ctx.presence(old, online = false)
        if (userId != null) ctx.presence(userId, online = true)
    }

    internal fun disconnected(conn: Conn) {
        val ctx = Ctx(this, null)
        synchronized(state) {
            conns -= conn
            bind(ctx, conn, null)
        }
        ctx.flush()
    }

    internal fun online(userId: String) = conns.any { it.userId == userId }
}

/** One client connection on the TCP port: frames of a 4-byte big-endian length and UTF-8 JSON. */
internal class Conn(private val server: StubServer, private val socket: Socket) {
    @Volatile var userId: String? = null
    /** device_uid given by push_register on this connection; drafts report it as their source. */
    @Volatile var deviceUid: String? = null
    private val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

    fun send(id: Int, msgType: String, method: String, payload: JsonObject) {
        val bytes = buildJsonObject {
            put("id", id); put("msg_type", msgType); put("method", method); put("payload", payload)
        }.toString().toByteArray()
        try {
            synchronized(out) { out.writeInt(bytes.size); out.write(bytes); out.flush() }
        } catch (_: IOException) {
            runCatching { socket.close() }
        }
    }

    fun run() {
        server.conns += this
        try {
            val inp = DataInputStream(BufferedInputStream(socket.getInputStream()))
            while (true) {
                val len = inp.readInt()
                if (len !in 1..30_000_000) break
                val buf = ByteArray(len).also { inp.readFully(it) }
                val frame = try { Json.parseToJsonElement(String(buf)).jsonObject } catch (e: RuntimeException) { continue }
                if (frame.str("msg_type") == "request") server.dispatch(this, frame)
            }
        } catch (_: IOException) {
        } finally {
            server.disconnected(this)
        }
    }
}

/** `java -jar calneria-stub-server.jar [host [tcpPort [dataPort [httpPort [vlessPort]]]]]` */
fun main(args: Array<String>) {
    val server = StubServer(
        args.getOrElse(0) { "127.0.0.1" },
        args.getOrNull(1)?.toInt() ?: 9095,
        args.getOrNull(2)?.toInt() ?: 9096,
        args.getOrNull(3)?.toInt() ?: 80,
        args.getOrNull(4)?.toInt() ?: 8443,
    ).start()
    println("Stub server on ${server.host}: TCP ${server.tcpPort}, data plane ${server.dataPort}, push2 WebSocket ${server.httpPort}, VLESS ${server.vlessPort}")
    Thread.currentThread().join()
}
