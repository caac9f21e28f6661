/*
 * Keeps one WebSocket to the push server open while started, reconnecting with backoff after close
 * or failure, and routes incoming JSON either to commands waiting for a reply or to wake events.
 * start() opens the socket through connect(), whose listener callbacks are tagged with a
 * generation number and feed scheduleReconnect(). Each command gets an increasing req_id and parks
 * a CompletableDeferred in pending. handleIncoming completes that deferred when the matching
 * *_reply arrives. stop() clears running first so no new reconnect is scheduled, then closes the
 * socket, cancels pending waits and the scope.
 */
package ru.calneria.app.push2

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.util.DebugLog

/**
 * Владеет постоянным WebSocket к /push/v2/ws/{push_token}. Шлёт wake-метки
 * наружу через [wakes]. Выполняет запросы accept/reject/end с корреляцией по req_id
 * (ответ resolve-ит ожидающую корутину). Здесь только сигналинг.
 *
 * Протокол (server → client): метки с полем kind — wake; type=*_reply с req_id — ответы.
 *      (client → server): {action:accept|reject|end, call_id, req_id, sdp_answer?}.
 */
class Push2WsClient(
    private val context: Context,
    private val pushToken: String,
) {
    companion object {
        private const val TAG = "Push2Ws"
        /**
         * Every command uses this limit, not only accept: sendCommand waits at most 8 s for any
         * reply.
         */
        private const val ACCEPT_TIMEOUT_MS = 8_000L
        /**
         * OkHttp pings every 20 s. A missing pong fails the socket, which reaches onFailure and
         * schedules a reconnect.
         */
        private const val PING_SECONDS = 20L
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Once stop() cancels this
     * job, later scope.launch calls start nothing.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(PING_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var running: Boolean = false
    @Volatile private var reconnectJob: Job? = null
    /**
     * Reset to 0 in onOpen and raised in scheduleReconnect, so it counts consecutive failed tries.
     */
    private var attempt: Int = 0
    @Volatile private var opened: Boolean = false
    fun isOpen(): Boolean = opened
    /** Bumped by each connect(); callbacks of an older socket see a stale value and are ignored. */
    @Volatile private var generation = 0

    /**
     * Ids start at 1. A reply without req_id reads as 0 and so matches no pending entry.
     */
    private val nextReqId = AtomicLong(1)
    /** req_id → ожидающий ответа deferred (resolve/reject). */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JSONObject>>()

    /**
     * Each emit runs in its own coroutine, so a slow collector never blocks the OkHttp reader
     * thread. With no collector, wakes are dropped because replay is 0.
     */
    private val _wakes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 16)
    /** Wake-метки от сервера (raw JSON incl. type/kind). */
    val wakes: SharedFlow<JSONObject> = _wakes.asSharedFlow()

    fun start() {
        // A second start() while running would otherwise open a parallel socket.
        if (running) return
        running = true
        connect()
    }

    fun stop() {
        running = false
        reconnectJob?.cancel()
        try { webSocket?.close(1000, "stop") } catch (ignored: Exception) {}
        webSocket = null
        pending.values.forEach { it.cancel() }
        pending.clear()
        scope.coroutineContext[Job]?.cancel()
    }

    private fun wsUrl(): String {
        val host = ApiClient.serverUrl
            .removePrefix("http://")
            .removePrefix("https://")
            .split(":").first()
        val scheme = if (ApiClient.serverUrl.startsWith("https://")) "wss" else "ws"
        return "$scheme://$host/push/v2/ws/$pushToken"
    }

    private fun connect() {
        val req = Request.Builder().url(wsUrl()).build()
        DebugLog.add(TAG, "WS connecting (ping=${PING_SECONDS}s)")
        // Raised before the socket exists and captured as gen, so close events from any earlier
        // socket fail the gen check below.
        val gen = ++generation
        webSocket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                attempt = 0
                opened = true
                DebugLog.add(TAG, "WS open (http=${response.code})")
            }
            // Messages are not gated by generation, so a reply arriving on a replaced socket still
            // resolves its pending command.
            override fun onMessage(ws: WebSocket, text: String) { handleIncoming(text) }
            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                handleIncoming(bytes.utf8())
            }
            // Both onClosing and onClosed can fire for one socket. The isActive check in
            // scheduleReconnect keeps the second call from launching another job.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                if (gen != generation) return
                opened = false
                DebugLog.add(TAG, "WS closing code=$code reason=\"$reason\"")
                scheduleReconnect()
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (gen != generation) return
                opened = false
                DebugLog.add(TAG, "WS closed code=$code reason=\"$reason\"")
                scheduleReconnect()
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (gen != generation) return
                opened = false
                DebugLog.add(TAG, "WS failure: ${t.message} http=${response?.code}")
                scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        if (!running) return
        if (reconnectJob?.isActive == true) return
        // Attempt 1 waits 2 s, attempt 2 waits 4 s, and attempt 3 and later wait 8 s. The shift is
        // already capped at 3, so the coerce never changes the value.
        val backoff = (1L shl minOf(++attempt, 3)).coerceAtMost(8L)
        reconnectJob = scope.launch {
            delay(backoff * 1000)
            // Guard: если running был сброшен в stop(), не открываем мёртвый сокет.
            if (running) {
                // Сносим старое недожившее соединение перед переоткрытием, чтобы не было зомби.
                try { webSocket?.cancel() } catch (ignored: Exception) {}
                // connect() bumps generation, so callbacks from the cancelled socket are ignored
                // afterwards.
                connect()
            }
        }
    }

    private fun handleIncoming(text: String) {
        val o = try { JSONObject(text) } catch (e: Exception) {
            DebugLog.add(TAG, "incoming parse error: ${e.message}"); return
        }
        // A missing type becomes "", which falls through to the kind check.
        val type = o.optString("type", "")
        when {
            // Ответ на команду — корреляция по req_id; будит ожидающую корутину.
            type.endsWith("_reply") -> {
                val reqId = o.optLong("req_id", 0)
                // The entry is removed before completing, so a duplicate reply, or one arriving
                // after the timeout, finds nothing and is only logged.
                pending.remove(reqId)?.complete(o)
                DebugLog.add(TAG, "reply type=$type reqId=$reqId")
            }
            // Wake-метка (поле kind).
            o.has("kind") -> {
                DebugLog.add(TAG, "WAKE kind=${o.optString("kind")}")
                scope.launch { _wakes.emit(o) }
            }
            else -> DebugLog.add(TAG, "incoming unknown: ${text.take(120)}")
        }
    }

    /** Принять звонок по call_id: отправляет accept с SDP-ответом. */
    suspend fun acceptCall(callId: String, sdpAnswer: String = ""): JSONObject? =
        sendCommand("accept", callId, mapOf("sdp_answer" to sdpAnswer))

    /**
     * Returns null if there is no socket, the send is refused or no reply comes in time; otherwise
     * it returns the reply JSON.
     */
    suspend fun rejectCall(callId: String): JSONObject? =
        sendCommand("reject", callId)

    suspend fun endCall(callId: String): JSONObject? =
        sendCommand("end", callId)

    // --- low-level ---
    private suspend fun sendCommand(
        action: String,
        callId: String,
        extras: Map<String, String> = emptyMap(),
    ): JSONObject? {
        // A non-null socket may still be connecting; OkHttp queues the text until open and returns
        // false once the socket is closing.
        val ws = webSocket
        if (ws == null) {
            DebugLog.add(TAG, "$action: WS not connected")
            return null
        }
        val reqId = nextReqId.getAndIncrement()
        val deferred = CompletableDeferred<JSONObject>()
        // The entry is registered before send so that a reply arriving immediately already finds
        // its deferred.
        pending[reqId] = deferred
        val body = JSONObject()
        body.put("action", action)
        body.put("call_id", callId)
        body.put("req_id", reqId)
        // Extras are written last, so a key named action, call_id or req_id would replace the
        // built value.
        for ((k, v) in extras) body.put(k, v)
        val sent = ws.send(body.toString())
        DebugLog.add(TAG, "sent $action call=$callId reqId=$reqId sent=$sent")
        if (!sent) { pending.remove(reqId); return null }
        // On timeout the entry is removed and null returned. If stop() cancels the deferred, await
        // throws CancellationException instead.
        return withTimeoutOrNull(ACCEPT_TIMEOUT_MS) { deferred.await() }
            .also {
                if (it == null) {
                    pending.remove(reqId)
                    DebugLog.add(TAG, "$action timeout call=$callId reqId=$reqId")
                }
            }
    }
}
