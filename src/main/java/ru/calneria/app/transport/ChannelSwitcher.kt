/*
 * Chooses the access path to the server and publishes whether the primary or an alternative
 * channel is in use. connectAlt goes through AltChannelStore channels in list order and opens
 * either a VLESS tunnel or a CDN WebSocket for each one. The first that opens becomes the
 * connection, and the state flips between PRIMARY, ALT and NONE. rememberTarget stores the host
 * and port that checkAll later probes. refreshChannelsAsync reloads the channel list over an
 * already connected transport. Any failure of a single channel is logged and treated as that
 * channel being unavailable.
 */
package ru.calneria.app.transport

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import ru.calneria.app.proxy.ProxyManager
import ru.calneria.app.proxy.VlessTunnel
import ru.calneria.app.proxy.VlessUrl
import ru.calneria.app.util.DebugLog

/**
 * Выбор канала доступа: основной (прямой сокет) или альтернативный из [AltChannelStore].
 *
 * Виды каналов (поле `transport` записи):
 *  - `vless` — `url` = vless://…, туннель [VlessTunnel] до того же host:port;
 *  - `cdn` — WebSocket через CDN ([ProxyManager.Connection.Cdn]): `url` для API,
 *    `data_plane_url` для data plane; каждое бинарное сообщение — один кадр.
 */
object ChannelSwitcher {

    private const val TAG = "CHSW"
    /**
     * openWebSocket waits up to this long for onOpen before giving up on a CDN channel.
     */
    private const val WS_OPEN_TIMEOUT_MS = 10_000L

    data class State(val status: ChannelStatus)

    /**
     * The state starts as NONE. markPrimary sets PRIMARY, and connectAlt sets ALT on success or
     * NONE when every candidate fails.
     */
    private val _state = MutableStateFlow(State(ChannelStatus.NONE))
    val state: StateFlow<State> = _state

    /** Канал, выбранный пользователем или авто-резервом; null — основной. */
    @Volatile
    var forcedChannelId: String? = null

    @Volatile private var targetHost: String? = null
    @Volatile private var targetPort: Int = 9095

    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so the client is built on the first CDN WebSocket. Its certificate pinning from
     * ServerCertPin applies to every CDN socket.
     */
    private val wsClient by lazy { OkHttpClient.Builder().certificatePinner(ServerCertPin.pinner()).build() }

    /** Запоминает цель последнего подключения — её проверяет [checkAll]. */
    fun rememberTarget(host: String, port: Int) {
        targetHost = host
        targetPort = port
    }

    fun markPrimary() {
        _state.value = State(ChannelStatus.PRIMARY)
    }

    /**
     * Подключение через альтернативный канал: только [forcedChannelId], если он задан,
     * иначе каналы по приоритету. null — ни один не подключился.
     */
    fun connectAlt(host: String, port: Int, dataPlane: Boolean): ProxyManager.Connection? {
        // The field is read once, so a change during the loop cannot mix two filters.
        val forced = forcedChannelId
        // With channels [a, b], a forced "b" tries only b, and null tries a and then b. A forced
        // id that is not in the list leaves no candidates.
        val candidates = AltChannelStore.channels().filter { forced == null || it.id == forced }
        for (ch in candidates) {
            val conn = open(ch, host, port, dataPlane) ?: continue
            _state.value = State(ChannelStatus.ALT)
            return conn
        }
        // Also reached when the list is empty.
        _state.value = State(ChannelStatus.NONE)
        return null
    }

    /** Каналы, через которые удалось подключиться к запомненной цели. */
    suspend fun checkAll(): List<AltChannel> = withContext(Dispatchers.IO) {
        // Without a remembered target, the result is an empty list and nothing is probed.
        val host = targetHost ?: return@withContext emptyList()
        probeAll(host, targetPort)
    }

    /** Пробует каждый канал к [host]:[port] и сразу закрывает соединение; блокирует поток. */
    fun probeAll(host: String, port: Int): List<AltChannel> =
        AltChannelStore.channels().filter { ch ->
            val conn = open(ch, host, port, dataPlane = false)
            // Each probe opens a real connection and closes it at once. A CDN probe can block for
            // up to the open timeout.
            DebugLog.add(TAG, "probe ${ch.id} (${ch.transport}): ${if (conn != null) "OK" else "FAIL"}")
            conn?.close()
            conn != null
        }

    /** Обновление списка каналов с сервера после подключения ([AltChannelStore.updateFromServer]). */
    fun refreshChannelsAsync(transport: TcpTransport) {
        scope.launch {
            try {
                // The request sends an empty object, and the raw reply payload is handed to the
                // store as a JSON string.
                AltChannelStore.updateFromServer(transport.sendRequest("get_alt_channels", JsonObject(emptyMap())).payload.toString())
            } catch (e: Exception) {
                DebugLog.add(TAG, "channel list refresh failed: ${e.message}")
            }
        }
    }

    private fun open(ch: AltChannel, host: String, port: Int, dataPlane: Boolean): ProxyManager.Connection? = try {
        // rawJson is parsed on every call. Malformed JSON throws, which the catch below turns into
        // null.
        val raw = json.parseToJsonElement(ch.rawJson).jsonObject
        // A missing or null field gives null, so let() skips the channel without throwing.
        fun field(name: String) = raw[name]?.jsonPrimitive?.contentOrNull
        when (ch.transport) {
            "vless" -> field("url")?.let { ProxyManager.Connection.Proxied(VlessTunnel.connect(VlessUrl.parse(it), host, port)) }
            "cdn" -> field(if (dataPlane) "data_plane_url" else "url")?.let { openWebSocket(it) }
            else -> null
        }
    } catch (e: Exception) {
        DebugLog.add(TAG, "channel ${ch.id} failed: ${e.message}")
        null
    }

    private fun openWebSocket(url: String): ProxyManager.Connection? {
        // Each binary message becomes one element. An empty array marks a close or failure. Text
        // messages are not queued.
        val incoming = LinkedBlockingQueue<ByteArray>()
        // This gets true from onOpen or false from onFailure, and poll takes whichever comes
        // first.
        val opened = LinkedBlockingQueue<Boolean>()
        val ws = wsClient.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.offer(true) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { incoming.offer(bytes.toByteArray()) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { incoming.offer(ByteArray(0)) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                opened.offer(false)
                incoming.offer(ByteArray(0))
            }
        })
        // A timeout gives null and a failure gives false. In both cases the socket is cancelled
        // and the channel counts as failed.
        if (opened.poll(WS_OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS) != true) {
            ws.cancel()
            return null
        }
        // The socket and its incoming queue are handed over together, so frames that arrive after
        // opening are not lost.
        return ProxyManager.Connection.Cdn(ws, incoming)
    }
}
