/*
 * Keeps one TCP connection to a server and exchanges JSON messages over it, each framed by a
 * 4-byte big-endian length prefix. Callers use sendRequest, which tags each request with a fresh
 * id and suspends until the background reader routes the matching "response" frame back through
 * pendingRequests. Frames of type "event" are pushed to the events flow instead. A keepalive
 * coroutine pings every 30 seconds. A reader exit, keepalive failure or write failure launches
 * autoReconnect unless disconnect() has set intentionalDisconnect, which only connect() or
 * reconnect() clear again.
 */
package ru.calneria.app.transport

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.calneria.app.proxy.ProxyManager
import ru.calneria.app.util.DebugLog

class TcpTransport {
    companion object { private const val TAG = "TcpTransport" }

    // --- Connection state ---
    private var conn: ProxyManager.Connection? = null // raw socket via ProxyManager
    private var output: DataOutputStream? = null
    private var input: DataInputStream? = null
    /**
     * Volatile because the reader, keepalive and reconnect coroutines on IO threads read and write
     * it alongside callers.
     */
    @Volatile private var isConnected = false
    // Flag indicating intentional disconnect (logout) — prevents autoReconnect
    @Volatile private var intentionalDisconnect = false
    private var keepaliveJob: Job? = null
    private var readerJob: Job? = null

    // --- Request/Response correlation ---
    private val requestId = AtomicInteger(1)
    /**
     * Maps request id to the caller waiting for that response. The reader removes entries on a
     * response, sendRequest removes its own on write failure or after waiting, and
     * disconnectInternal and autoReconnect fail and clear them all at once.
     */
    private val pendingRequests = ConcurrentHashMap<Int, CompletableDeferred<Frame>>()

    // --- Event flow (server push) ---
    private val _events = MutableSharedFlow<Frame>(replay = 0, extraBufferCapacity = 100)
    /**
     * Has no replay and a 100-frame extra buffer. tryEmit drops a frame when no subscriber is
     * present, or returns false when slow subscribers have filled the buffer.
     */
    val events: SharedFlow<Frame> = _events

    // --- Connection state flow ---
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    /**
     * Each scope uses a SupervisorJob, so a failed reader, keepalive or reconnect coroutine does
     * not cancel the others in its scope.
     */
    private val readerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val keepaliveScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val reconnectScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // AtomicBoolean prevents concurrent autoReconnect loops
    private val _isReconnecting = AtomicBoolean(false)
    /**
     * True while an autoReconnect loop holds the flag. sendRequest and reconnect use it to wait
     * instead of starting a competing connect.
     */
    val isReconnecting: Boolean get() = _isReconnecting.get()

    // Connection params (stored for reconnect)
    private var serverHost: String = ""
    /**
     * An empty serverHost means connect() was never called, which blocks forceReconnect, the
     * reachability probe and lazy connects.
     */
    private var serverPort: Int = 9095

    fun isConnected(): Boolean = isConnected

    // Tears down current socket and immediately attempts a fresh TCP connection.
    fun forceReconnect() {
        // Does nothing after a logout or before any host is known.
        if (intentionalDisconnect || serverHost.isEmpty()) return
        DebugLog.add("TCP", "slow-mode: force reconnect")
        disconnectInternal(intentional = false)
        reconnectScope.launch { autoReconnect() }
    }

    // Returns true if the primary server is reachable via a fresh TCP connect().
    suspend fun isPrimaryReachable(): Boolean = withContext(Dispatchers.IO) {
        if (serverHost.isEmpty()) return@withContext false
        try {
            Socket().use { it.connect(InetSocketAddress(serverHost, serverPort), 5000) }
            true
        } catch (_: Exception) {
            false
        }
    }

    // --- Connect ---
    suspend fun connect(host: String, port: Int) = withContext(Dispatchers.IO) {
        serverHost = host; serverPort = port
        intentionalDisconnect = false // reset on new connect
        doConnect()
    }

    /**
     * The caller must store serverHost and serverPort first.
     */
    private fun doConnect() {
        intentionalDisconnect = false // reset on reconnect
        if (isConnected) { DebugLog.add("TCP", "doConnect: already connected, skip"); return }
        // Cancel old connection and readerJob before creating new one
        disconnectInternal(intentional = false)

        // If connectTcp throws, isConnected stays false from the teardown above and the exception
        // propagates to the caller.
        conn = ProxyManager.connectTcp(serverHost, serverPort, 5000)
        output = DataOutputStream(BufferedOutputStream(conn!!.output))
        input = DataInputStream(BufferedInputStream(conn!!.input))

        // Must be set before startReader and startKeepalive, because both loops check
        // isConnected() on entry and would exit at once, the reader then launching a reconnect.
        isConnected = true
        _connectionState.value = ConnectionState.CONNECTED

        startReader()
        startKeepalive()
        DebugLog.add("TCP", "connected to $serverHost:$serverPort")
        ChannelSwitcher.refreshChannelsAsync(this)
    }

    // --- Disconnect ---
    fun disconnect() = disconnectInternal(intentional = true)

    /**
     * Setting intentionalDisconnect is what stops the reader's exit path, keepalive failures and
     * write failures from reconnecting after a logout.
     */
    private fun disconnectInternal(intentional: Boolean) {
        if (intentional) {
            intentionalDisconnect = true
            _isReconnecting.set(false) // clear stale flag on logout
        }
        isConnected = false
        _connectionState.value = ConnectionState.DISCONNECTED
        readerJob?.cancel(); readerJob = null
        keepaliveJob?.cancel(); keepaliveJob = null
        // Closing the socket unblocks a reader stuck in readFully with an IOException.
        try { conn?.close() } catch (_: Exception) {}
        conn = null; output = null; input = null
        // Complete all pending requests with error
        pendingRequests.forEach { (_, deferred) ->
            deferred.completeExceptionally(IOException("disconnected"))
        }
        pendingRequests.clear()
    }

    // --- Reader coroutine ---
    private fun startReader() {
        readerJob?.cancel()
        readerJob = readerScope.launch {
            try {
                while (isActive && isConnected()) {
                    val frame = try {
                        // readFrame returns null when input is gone or the length prefix is out of
                        // range, and the elvis below treats that like an IO error.
                        readFrame()
                    } catch (e: IOException) {
                        DebugLog.add("TCP", "IO error in reader: ${e.message}")
                        break // fatal connection error -> trigger reconnect
                    } catch (e: Exception) {
                        // parse error -> log and continue to next frame
                        DebugLog.add("TCP", "parse error, skipping: ${e.message}")
                        // Skipping is possible because readFrame has already consumed the whole
                        // body before parsing, so the stream stays aligned on the next length
                        // prefix.
                        continue
                    } ?: break

                    // Dispatch frame (runs only if readFrame succeeded)
                    try {
                        // Frames of any other msgType are ignored.
                        when (frame.msgType) {
                            "response" -> {
                                // A response whose id is unknown, already timed out or defaulted
                                // to 0 finds no entry and is dropped.
                                pendingRequests.remove(frame.id)?.complete(frame)
                            }
                            "event" -> {
                                val emitted = _events.tryEmit(frame)
                                DebugLog.add("TCP", "event: ${frame.method}, emitted=$emitted")
                            }
                        }
                    } catch (e: Exception) {
                        DebugLog.add("TCP", "dispatch error ${frame.method}: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                if (isActive) DebugLog.add("TCP", "reader fatal: ${e.message}")
            }
            // Loop exited — reconnect unless the disconnect was intentional
            isConnected = false
            _connectionState.value = ConnectionState.DISCONNECTED
            if (intentionalDisconnect) {
                DebugLog.add("TCP", "reader stopped after intentional disconnect — no reconnect")
            } else {
                DebugLog.add("TCP", "reader stopped, launching reconnect")
                reconnectScope.launch { autoReconnect() }
            }
        }
    }

    // --- Keepalive ping every 30s ---
    private fun startKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = keepaliveScope.launch {
            while (isActive && isConnected()) {
                // The first ping goes out 30 s after connecting, and the loop is rechecked only
                // after each sleep.
                delay(30_000)
                try {
                    withTimeout(5000) {
                        // The ping goes through sendRequest like any other call, so it shares the
                        // id counter, gets the token injected and can itself trigger a reconnect
                        // on a write error.
                        sendRequest("ping", buildJsonObject {})
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Keepalive ping failed: ${e.message}")
                    // A timeout counts as a failure too, since withTimeout throws
                    // TimeoutCancellationException, which is caught here.
                    isConnected = false
                    _connectionState.value = ConnectionState.DISCONNECTED
                    try { conn?.close() } catch (_: Exception) {}
                    if (!intentionalDisconnect) reconnectScope.launch { autoReconnect() }
                    return@launch
                }
            }
        }
    }

    // --- Send request, wait for response ---
    suspend fun sendRequest(method: String, payload: JsonObject): Frame {
        // if intentional disconnect, never lazy connect — logout is final
        if (intentionalDisconnect) throw IOException("disconnected (logout)")
        // If not connected — attempt lazy connect
        if (!isConnected && serverHost.isNotEmpty() && !_isReconnecting.get()) {
            DebugLog.add("TCP", "sendRequest($method): not connected, lazy connecting...")
            try {
                TransportManager.connect(serverHost, serverPort)
            } catch (e: Exception) {
                DebugLog.add("TCP", "lazy connect failed: ${e.message}")
            }
        }
        // If not connected but autoReconnect is running — wait up to 5s
        if (!isConnected && (_connectionState.value == ConnectionState.RECONNECTING || _isReconnecting.get())) {
            DebugLog.add("TCP", "sendRequest($method): waiting reconnect...")
            // Polls every 100 ms for at most 50 rounds, about 5 s. Once connected, the remaining
            // rounds skip the delay.
            repeat(50) { if (!isConnected) delay(100) }
        }
        if (!isConnected) throw IOException("not connected")

        // Auto-inject token from TransportManager if not already present
        val finalPayload = if (method == "login" || method == "register") {
            payload
        } else {
            val saved = TransportManager.savedToken
            if (saved != null && !payload.containsKey("token")) {
                buildJsonObject {
                    payload.forEach { (k, v) -> put(k, v) }
                    put("token", saved)
                }
            } else {
                payload
            }
        }

        // Starts at 1, so the 0 that readFrame substitutes for a missing id never matches a
        // pending request. rawAuthRequest draws from the same counter.
        val id = requestId.getAndIncrement()
        val frame = Frame(id = id, msgType = "request", method = method, payload = finalPayload)
        val deferred = CompletableDeferred<Frame>()
        // Registered before writing so that a response arriving quickly still finds its waiter.
        pendingRequests[id] = deferred

        try {
            withContext(Dispatchers.IO) {
                writeFrame(frame)
            }
        } catch (e: Exception) {
            pendingRequests.remove(id) // prevent memory leak on write failure
            // Only IOException marks the socket as broken. Other exceptions, such as cancellation,
            // are rethrown without changing the connection state.
            if (e is IOException) {
                // write failure = broken socket, trigger reconnect
                DebugLog.add("TCP", "write failed ($method): ${e.message}, reconnecting")
                isConnected = false
                _connectionState.value = ConnectionState.DISCONNECTED
                if (!intentionalDisconnect) reconnectScope.launch { autoReconnect() }
            }
            throw e
        }

        // register/login get a longer timeout than other requests
        val timeoutMs = if (method == "register" || method == "login") 360_000L else 120_000L
        try {
            return withTimeout(timeoutMs) { deferred.await() }
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this deferred.
            pendingRequests.remove(id, deferred)
        }
    }

    // --- Binary frame write ---
    private fun writeFrame(frame: Frame) {
        val jsonObj = buildJsonObject {
            put("id", frame.id)
            put("msg_type", frame.msgType)
            put("method", frame.method)
            put("payload", frame.payload)
        }
        val jsonBytes = jsonObj.toString().toByteArray(Charsets.UTF_8)
        // ByteBuffer defaults to big-endian, so a 42-byte JSON body is preceded by the bytes 00 00
        // 00 2A.
        val lengthBytes = ByteBuffer.allocate(4).putInt(jsonBytes.size).array()
        val out = output ?: throw IOException("disconnected")
        // Locking on the stream keeps concurrent senders, such as keepalive and UI calls, from
        // interleaving one frame's prefix and body with another's.
        synchronized(out) {
            out.write(lengthBytes)
            out.write(jsonBytes)
            out.flush()
        }
    }

    // --- Binary frame read ---
    private fun readFrame(): Frame? {
        val inp = input ?: return null
        val lengthBuf = ByteArray(4)
        inp.readFully(lengthBuf)
        val length = ByteBuffer.wrap(lengthBuf).int
        // The range is 1 to 30 000 000 bytes. A zero, negative or larger prefix makes the reader
        // stop and reconnect rather than allocate.
        if (length <= 0 || length > 30_000_000) return null // 30MB limit
        val jsonBuf = ByteArray(length)
        inp.readFully(jsonBuf)
        // A body that is valid JSON but not an object makes .jsonObject throw
        // IllegalArgumentException, which the reader skips as a parse error.
        val json = Json.parseToJsonElement(String(jsonBuf, Charsets.UTF_8)).jsonObject
        return Frame(
            id = json["id"]?.jsonPrimitive?.intOrNull ?: 0,
            msgType = json["msg_type"]?.jsonPrimitive?.contentOrNull ?: "",
            method = json["method"]?.jsonPrimitive?.contentOrNull ?: "",
            payload = json["payload"]?.jsonObject ?: buildJsonObject {}
        )
    }

    /**
     * Send a raw token_auth frame directly (bypasses sendRequest/autoReconnect)
     * and read the response synchronously.
     */
    private fun rawAuthRequest(token: String): Frame {
        val id = requestId.getAndIncrement()
        val frame = Frame(
            id = id, msgType = "request", method = "token_auth",
            payload = buildJsonObject { put("token", token) }
        )
        val jsonBytes = buildJsonObject {
            put("id", frame.id)
            put("msg_type", frame.msgType)
            put("method", frame.method)
            put("payload", frame.payload)
        }.toString().toByteArray(Charsets.UTF_8)
        val lengthBytes = ByteBuffer.allocate(4).putInt(jsonBytes.size).array()
        val out = output ?: throw IOException("disconnected")
        synchronized(out) {
            out.write(lengthBytes)
            out.write(jsonBytes)
            out.flush()
        }
        // Read the response synchronously
        val inp = input ?: throw IOException("disconnected")
        val lenBuf = ByteArray(4)
        inp.readFully(lenBuf)
        val respLength = ByteBuffer.wrap(lenBuf).int
        if (respLength <= 0 || respLength > 30_000_000) throw IOException("bad frame length: $respLength")
        val respBuf = ByteArray(respLength)
        inp.readFully(respBuf)
        val json = Json.parseToJsonElement(String(respBuf, Charsets.UTF_8)).jsonObject
        return Frame(
            id = json["id"]?.jsonPrimitive?.intOrNull ?: 0,
            msgType = json["msg_type"]?.jsonPrimitive?.contentOrNull ?: "",
            method = json["method"]?.jsonPrimitive?.contentOrNull ?: "",
            payload = json["payload"]?.jsonObject ?: buildJsonObject {}
        )
    }

    // --- Auto-reconnect with exponential backoff (capped at 30s) ---
    private suspend fun autoReconnect() {
        // Checked before taking the flag so a logout never leaves _isReconnecting set.
        if (intentionalDisconnect) {
            DebugLog.add("TCP", "autoReconnect skipped: intentional disconnect")
            return
        }
        // Only the caller that flips the flag from false to true runs the loop. The finally block
        // releases it however the loop ends.
        if (!_isReconnecting.compareAndSet(false, true)) {
            DebugLog.add("TCP", "reconnect already in progress, skip")
            return
        }
        try {
            _connectionState.value = ConnectionState.RECONNECTING
            var delayMs = 1000L
            var attempt = 0
            // The loop ends only on success, logout or cancellation of reconnectScope. Failed
            // attempts wait 1, 2, 4, 8 and 16 s, then 30 s each, since 32 000 is capped to 30 000.
            while (reconnectScope.isActive && !intentionalDisconnect) {
                attempt++
                DebugLog.add("TCP", "reconnect $attempt (${delayMs}ms)")
                // The delay comes before the first attempt as well, so the earliest reconnect
                // happens after 1 s.
                delay(delayMs)
                if (intentionalDisconnect) {
                    DebugLog.add("TCP", "reconnect aborted: intentional disconnect mid-loop")
                    break
                }
                // Connect socket
                try {
                    // Cancel old readerJob BEFORE closing socket to avoid duplicate readers
                    readerJob?.cancel(); readerJob = null
                    try { conn?.close() } catch (_: Exception) {}
                    // Complete all pending requests with error (previous session is dead)
                    pendingRequests.forEach { (_, deferred) ->
                        deferred.completeExceptionally(IOException("reconnecting"))
                    }
                    pendingRequests.clear()

                    withContext(Dispatchers.IO) {
                        // Unlike doConnect, this assigns the connection directly and does not go
                        // through disconnectInternal or its already-connected check.
                        conn = ProxyManager.connectTcp(serverHost, serverPort, 5000)
                        output = DataOutputStream(BufferedOutputStream(conn!!.output))
                        input = DataInputStream(BufferedInputStream(conn!!.input))
                    }
                    // Set before starting the reader and keepalive for the same reason as in
                    // doConnect.
                    isConnected = true
                    _connectionState.value = ConnectionState.CONNECTED
                    startReader()
                    startKeepalive()

                    DebugLog.add("TCP", "reconnect + auth OK (attempt $attempt)")
                    // emit reconnected event so listeners can re-subscribe
                    _events.tryEmit(
                        Frame(
                            msgType = "event",
                            method = "reconnected",
                            payload = kotlinx.serialization.json.JsonObject(emptyMap())
                        )
                    )
                    ChannelSwitcher.refreshChannelsAsync(this)
                    return
                } catch (e: Exception) {
                    DebugLog.add("TCP", "reconnect $attempt error: ${e.message}")
                    // Socket may be half-opened — close it so next iteration starts fresh
                    isConnected = false
                    try { conn?.close() } catch (_: Exception) {}
                    // Only a thrown attempt doubles the delay.
                    delayMs = (delayMs * 2).coerceAtMost(30_000)
                }
            }
            DebugLog.add("TCP", "reconnect STOPPED")
            _connectionState.value = ConnectionState.DISCONNECTED
        } finally {
            _isReconnecting.set(false)
        }
    }

    /** Manual reconnect. */
    suspend fun reconnect(): Boolean {
        intentionalDisconnect = false // reset on manual reconnect
        // The wait loop delays only while the flag is held. Once autoReconnect has finished, the
        // remaining rounds run without delay and the current isConnected is returned.
        if (_isReconnecting.get()) {
            DebugLog.add("TCP", "manual reconnect: autoReconnect in progress, waiting")
            // Wait for autoReconnect to finish (max 30s)
            for (i in 0 until 300) {
                if (isConnected) return true
                if (_isReconnecting.get()) delay(100)
            }
            return isConnected
        }
        _connectionState.value = ConnectionState.RECONNECTING
        var delayMs = 1000L
        // The delay doubles only when connect throws. If all ten attempts throw, the waits add up
        // to 1+2+4+8+16+30×5 = 181 s before returning false.
        repeat(10) { attempt ->
            try {
                DebugLog.add("TCP", "manual reconnect ${attempt + 1}/10")
                delay(delayMs)
                TransportManager.connect(serverHost, serverPort)
                if (isConnected) {
                    DebugLog.add("TCP", "manual reconnected OK")
                    return true
                }
            } catch (e: Exception) {
                DebugLog.add("TCP", "manual reconnect failed: ${e.message}")
                delayMs = (delayMs * 2).coerceAtMost(30_000)
            }
        }
        _connectionState.value = ConnectionState.DISCONNECTED
        return false
    }
}
