package ru.calneria.app.transport

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.calneria.app.proxy.ProxyManager
import ru.calneria.app.util.DebugLog

/**
 * DataPlaneClient manages a TCP connection to the relay data plane.
 *
 * Protocol wire format (all integers big-endian):
 *   [4-byte payload_len][1-byte frame_type][payload]
 *
 *   payload_len covers: 1-byte frame_type + actual payload bytes.
 *
 * Handshake (MUST be the first frame on a new data-plane connection):
 *   [4-byte len=33][1 byte type=0x01][32-byte ticket as raw bytes]
 *   Server responds: [4-byte len=1][1 byte type=0x01] on success.
 *
 * Audio frame (type 0x02):
 *   Opus calls:   payload: [4-byte seq][2-byte opusLen][opusLen bytes of Opus]
 *   RawPcm calls: payload: bare 1920-byte PCM block
 *
 * Keep-alive (type 0x03 ping):
 *   Client sends a ping frame after 15 s without any write (checked every 5 s).
 *
 * Other frame types: 0x04 video, 0x05 control, 0x07 resume, 0x09 keyframe request.
 *
 * Thread safety:
 *   connect() must be called from a coroutine (blocks on IO thread internally).
 *   sendAudio() is safe to call from any thread (synchronized on output stream).
 *   Reader and keep-alive loops run on coroutines in this client's own IO scope.
 */
class DataPlaneClient {

    /**
     * conn, output and input are assigned only after a successful handshake and cleared by
     * disconnect(). While output is null, sendFrame and sendVideo return without writing.
     */
    private var conn: ProxyManager.Connection? = null
    private var output: DataOutputStream? = null
    private var input: DataInputStream? = null

    /**
     * Volatile because it is written by connect(), disconnect() and both loop coroutines, and read
     * across those threads.
     */
    @Volatile var isConnected: Boolean = false
        private set

    // Outbound sequence counter, reset on each fresh connection
    private val seqNum = AtomicInteger(0)

    // Timestamp of last successful write, used by keep-alive loop
    private val lastSendTime = AtomicLong(0L)

    private var readerJob: Job? = null
    private var keepAliveJob: Job? = null
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other. The scope itself is
     * never cancelled and is reused for every connection.
     */
    private val readerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Negotiated codec for this call; decides how 0x02 frames are parsed. ─────────────
    //
    // Read in readerLoop to decide:
    //   Opus  → payload is 6-byte hdr + Opus blob; forwarded to [onAudioFrame].
    //   RawPcm → payload is bare 1920-byte PCM block; validated and forwarded to [onRawPcmFrame].
    @Volatile
    var callCodec: CallCodec = CallCodec.Opus

    /**
     * Called on every audio frame received from the relay.
     * Parameters: (seq, opusPayload)
     * Invoked on the reader coroutine — do NOT block here.
     * Only fired when [callCodec] == [CallCodec.Opus].
     */
    var onAudioFrame: ((seq: Int, payload: ByteArray) -> Unit)? = null

    /**
     * Called on every 1920-byte raw-PCM frame received from the relay.
     * Only fired when [callCodec] == [CallCodec.RawPcm].
     * Payload is always exactly 1920 bytes.
     * Invoked on the reader coroutine — do NOT block here.
     */
    var onRawPcmFrame: ((ByteArray) -> Unit)? = null

    /**
     * Called on every video frame received from the relay (type 0x04).
     * Parameter: payload — the frame payload as received.
     * Invoked on the reader coroutine — do NOT block here.
     */
    var onVideoFrame: ((payload: ByteArray) -> Unit)? = null

    /**
     * Count of video frames written to the wire by this client.
     * Incremented in [sendVideo] after a frame is flushed.
     */
    private val videoSent = AtomicLong(0L)
    fun videoStatsSent(): Long = videoSent.get()

    /**
     * Count of video frames received from the peer.
     * Incremented in the readerLoop's video branch.
     */
    private val videoReceivedFromPeer = AtomicLong(0L)
    fun videoStatsReceivedFromPeer(): Long = videoReceivedFromPeer.get()

    /** Bytes on the wire, both ways, since the last [estimatedBps] call. */
    private val wireBytes = AtomicLong(0L)
    @Volatile private var wireSinceMs = System.currentTimeMillis()

    /** Bits per second on the wire (sent and received) since the previous call. */
    fun estimatedBps(): Long {
        val now = System.currentTimeMillis()
        val dtMs = (now - wireSinceMs).coerceAtLeast(1L)
        wireSinceMs = now
        return wireBytes.getAndSet(0L) * 8_000L / dtMs
    }

    /**
     * Called when a control frame (0x05) is received from the relay.
     * Parameters: (severity, audioBps, videoBps)
     *   severity: uint8 severity level
     *   audioBps: audio rate in bps
     *   videoBps: video rate in bps; 0 for the legacy 5-byte form
     * Invoked on the reader coroutine — do NOT block here.
     */
    var onControlFrame: ((severity: Int, audioBps: Int, videoBps: Int) -> Unit)? = null

    /**
     * Called when a keyframe request (0x09) is received from the relay.
     * May be null if no video encoder is active.
     *
     * Invoked on the reader coroutine — do NOT block here.
     */
    var onKeyframeRequest: (() -> Unit)? = null

    /**
     * Called when the TCP connection drops unexpectedly — i.e. anything other
     * than a deliberate [disconnect] call. The reason string is a human-readable
     * description intended for debug logs.
     *
     * Fired on the reader/keep-alive coroutine — do NOT block here.
     *
     * Only fired once per disconnect cycle; subsequent errors after the first
     * are suppressed.
     *
     * Does NOT fire when:
     *   - [disconnect] is called explicitly
     *   - [isConnected] is already false (call was already torn down)
     */
    var onDisconnected: ((reason: String) -> Unit)? = null

    /**
     * This is shared by both loops and disconnect(); whoever sets it first suppresses every later
     * onDisconnected for this connection.
     */
    private val disconnectNotified = AtomicBoolean(false)

    /**
     * Called after each frame written via [sendFrame]. Parameter: send duration
     * in nanoseconds (System.nanoTime delta around the write + flush inside sendFrame).
     *
     * Video goes to [onVideoSendDurationNanos] separately.
     *
     * Invoked on the caller's thread — do NOT block here.
     */
    var onSendDurationNanos: ((Long) -> Unit)? = null

    /**
     * Called after each video frame is written to the socket. Parameter: send
     * duration in nanoseconds — same measurement as [onSendDurationNanos] but on
     * a separate channel.
     *
     * Invoked on the caller's thread — do NOT block here.
     */
    var onVideoSendDurationNanos: ((Long) -> Unit)? = null

    /**
     * Open a TCP connection to [host]:[port] with the given [callId] and [token].
     *
     * The token is a hex string that must decode to 32 bytes; it is sent as raw
     * bytes in the handshake frame.
     *
     * Throws on any I/O or handshake error.
     * Must be called from a coroutine context.
     */
    suspend fun connect(host: String, port: Int, callId: String, token: String) {
        withContext(Dispatchers.IO) {
            DebugLog.add("DP", "connecting to $host:$port call=$callId tokenLen=${token.length}")
            val c = ProxyManager.connectTcp(host, port, dataPlane = true)
            // An already-buffered stream is reused as is; otherwise it is wrapped in an 8192-byte
            // buffer. Either way every frame needs an explicit flush.
            val out = DataOutputStream(
                (c.output as? java.io.BufferedOutputStream) ?: BufferedOutputStream(c.output, 8192)
            )
            val inp = DataInputStream(
                (c.input as? java.io.BufferedInputStream) ?: BufferedInputStream(c.input, 8192)
            )

            try {
            // Handshake: send the 32-byte token as raw bytes (caller passes hex, we convert to 32 bytes)
            val tokenRaw = hexToBytes(token)
            // 64 hex characters (spaces ignored) make 32 bytes. Anything else throws
            // IllegalArgumentException before any byte is written.
            require(tokenRaw.size == 32) { "token must decode to 32 bytes, got ${tokenRaw.size}" }
            // [4-byte len=33][1 byte type=0x01][32-byte token as raw bytes] — no newline
            out.writeInt(33)
            out.writeByte(0x01)
            out.write(tokenRaw)
            // Without the flush the handshake stays in the buffer, and the readInt below would
            // wait on a response the server never got.
            out.flush()

            DebugLog.add("DP", "handshake sent, waiting for response")

            // Read expected response: [4-byte len=1][1 byte type=0x01]
            val respLen = inp.readInt()
            val respType = inp.readByte().toInt() and 0xFF
            // The connection is closed before throwing, and no fields have been assigned yet, so a
            // failed handshake leaves this client's state as it was.
            if (respLen != 1 || respType != 0x01) {
                c.close()
                DebugLog.add("DP", "handshake FAILED: len=$respLen type=$respType")
                error("Handshake failed: len=$respLen type=$respType")
            }

            } catch (e: Exception) {
                try { c.close() } catch (_: Exception) {}
                throw e
            }

            conn = c
            output = out
            input = inp
            // isConnected must be true before the loops launch, since both loops start with while
            // (isConnected) and would exit at once otherwise.
            isConnected = true
            seqNum.set(0)      // reset outbound seq on fresh connection
            videoSeqNum.set(0) // reset outbound video seq
            lastSendTime.set(System.currentTimeMillis())
            // This re-arms the once-only notification that disconnect() or a previous drop left
            // set to true.
            disconnectNotified.set(false)  // arm the notification guard for this connection

            DebugLog.add("DP", "connected, handshake OK")

            // Start reader and keep-alive coroutines
            readerJob = readerScope.launch { readerLoop() }
            keepAliveJob = readerScope.launch { keepAliveLoop() }
        }
    }

    /**
     * Open a RESUME TCP connection to [host]:[port].
     *
     * Wire format is identical to [connect] except that after the 0x01 handshake
     * a second frame with type=0x07 is sent:
     *   payload = 16-byte call_id (UUID) | 4-byte last received seq (big-endian)
     *
     * Outbound sequence counters are not reset.
     * Throws on any I/O or handshake error.
     * Must be called from a coroutine context.
     */
    suspend fun reconnect(host: String, port: Int, callId: String, token: String, lastReceivedSeq: Int) {
        withContext(Dispatchers.IO) {
            DebugLog.add("DP", "RESUME connecting to $host:$port call=$callId lastSeq=$lastReceivedSeq")
            val c = ProxyManager.connectTcp(host, port, dataPlane = true)
            val out = DataOutputStream(
                (c.output as? java.io.BufferedOutputStream) ?: BufferedOutputStream(c.output, 8192)
            )
            val inp = DataInputStream(
                (c.input as? java.io.BufferedInputStream) ?: BufferedInputStream(c.input, 8192)
            )

            try {
            // ── Step 1: standard 0x01 handshake (same as connect()) ───────────────
            val tokenRaw = hexToBytes(token)
            require(tokenRaw.size == 32) { "token must decode to 32 bytes, got ${tokenRaw.size}" }
            out.writeInt(33)        // 1 byte type + 32 bytes token
            out.writeByte(0x01)
            out.write(tokenRaw)
            out.flush()

            val respLen = inp.readInt()
            val respType = inp.readByte().toInt() and 0xFF
            if (respLen != 1 || respType != 0x01) {
                c.close()
                DebugLog.add("DP", "RESUME handshake FAILED: len=$respLen type=$respType")
                error("Handshake failed: len=$respLen type=$respType")
            }

            // ── Step 2: send RESUME frame [type=0x07][call_id 16B][last_seq 4B BE] ──
            // Total payload = 1 + 16 + 4 = 21 bytes; length prefix = 21.
            DebugLog.add("DP", "RESUME handshake OK, sending 0x07 RESUME frame")

            // Convert callId string to 16-byte UUID bytes
            val callUuid = UUID.fromString(callId)
            // The UUID is written as 16 bytes, most significant half first, in big-endian order.
            // UUID.fromString throws IllegalArgumentException for a malformed callId.
            val callIdBytes = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
                .putLong(callUuid.mostSignificantBits)
                .putLong(callUuid.leastSignificantBits)
                .array()
            val lastSeqBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN)
                .putInt(lastReceivedSeq)
                .array()

            // Send the length prefix and type byte
            val resumePayloadLen = callIdBytes.size + lastSeqBytes.size  // 20 bytes after type
            // 16 bytes of call id plus 4 bytes of sequence plus 1 type byte give a length prefix
            // of 21.
            out.writeInt(resumePayloadLen + 1)   // +1 for the type byte
            out.writeByte(0x07)
            out.write(callIdBytes)
            out.write(lastSeqBytes)
            // No reply to the resume frame is read; the reader loop starts right after it.
            out.flush()

            } catch (e: Exception) {
                try { c.close() } catch (_: Exception) {}
                throw e
            }

            // ── Wire up the connection as connect() does ─────────────────
            conn = c
            output = out
            input = inp
            // seqNum and videoSeqNum are left untouched, so outbound numbering continues from the
            // previous connection.
            isConnected = true
            lastSendTime.set(System.currentTimeMillis())
            disconnectNotified.set(false)

            DebugLog.add("DP", "RESUME complete, restarting reader/keepalive")

            readerJob = readerScope.launch { readerLoop() }
            keepAliveJob = readerScope.launch { keepAliveLoop() }
        }
    }

    /**
     * Send a typed frame to the relay. Thread-safe via synchronized(output).
     *
     * After the write+flush completes, the duration measured with
     * [System.nanoTime] around the synchronized write block (including any
     * wait for the lock) is delivered to [onSendDurationNanos].
     */
    fun sendFrame(type: Byte, payload: ByteArray) {
        // The stream is read once into a local, so the null check and the lock use the same object
        // even if disconnect() clears the field meanwhile.
        val out = output ?: return  // not connected
        val totalLen = 1 + payload.size   // 1 byte type + payload
        // t0 is taken before entering the lock, so the reported duration includes time spent
        // waiting for another writer.
        val t0 = System.nanoTime()
        // Locking the stream keeps the length, type and payload of one frame contiguous on the
        // wire. sendVideo locks the same object, so audio, video and ping frames never interleave.
        synchronized(out) {
            out.writeInt(totalLen)
            out.writeByte(type.toInt())
            out.write(payload)
            out.flush()
        }
        val dtNs = System.nanoTime() - t0
        wireBytes.addAndGet(4L + totalLen)
        // This is reached only when the write did not throw, so failed writes do not postpone the
        // next keep-alive ping.
        lastSendTime.set(System.currentTimeMillis())
        try { onSendDurationNanos?.invoke(dtNs) }
        catch (e: Exception) { DebugLog.add("DP", "onSendDurationNanos handler threw: ${e.message}") }
    }

    /**
     * Send an audio frame. Payload layout: [4-byte seq][2-byte opusLen][opus bytes].
     * Returns the sequence number used.
     */
    fun sendAudio(seq: Int, opusPayload: ByteArray): Int {
        // Wire format: [4-byte seq][2-byte opusLen][opus bytes]
        val payload = ByteBuffer.allocate(4 + 2 + opusPayload.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(seq)
            .putShort(opusPayload.size.toShort())
            .put(opusPayload)
            .array()
        sendFrame(0x02, payload)
        // Only every 100th sequence number is logged, to limit log volume on the audio path.
        if (seq % 100 == 0) DebugLog.add("DP", "opus frame sent seq=$seq opusBytes=${opusPayload.size}")
        return seq
    }

    /**
     * Send a raw 1920-byte PCM frame (type 0x02) without the 6-byte [seq][opusLen] header.
     *
     * Used on [CallCodec.RawPcm] calls only — the wire carries the PCM slice directly after
     * the standard 4-byte length + 1-byte type header written by [sendFrame].
     * Frames of any other size are dropped.
     *
     * On [CallCodec.Opus] calls use [sendAudio] instead.
     */
    fun sendRawPcm(pcmBytes: ByteArray) {
        // Any other size returns without writing, so a wrong-sized slice never reaches the wire.
        if (pcmBytes.size != 1920) {
            DebugLog.add("DP", "sendRawPcm: bad pcm size=${pcmBytes.size} (expected 1920) — dropped")
            return
        }
        sendFrame(0x02, pcmBytes)
    }

    // Outbound video sequence counter, separate from audio seqNum.
    private val videoSeqNum = AtomicInteger(0)

    /**
     * Send a complete video frame (type 0x04).
     *
     * Wire payload: [4-byte seq][video bytes]
     *
     * Safe to call from any thread (synchronized on the output stream).
     */
    fun sendVideo(payload: ByteArray) {
        val out = output ?: return
        val seq = videoSeqNum.getAndIncrement()
        // Wire format: [4-byte seq][video bytes]
        val body = ByteBuffer.allocate(4 + payload.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(seq)
            .put(payload)
            .array()
        // For a 1000-byte video payload the body is 1004 bytes and the length prefix is 1005.
        val totalLen = 1 + body.size   // 1 byte type + payload
        val t0 = System.nanoTime()
        synchronized(out) {
            out.writeInt(totalLen)
            out.writeByte(0x04)
            out.write(body)
            out.flush()
        }
        val dtNs = System.nanoTime() - t0
        wireBytes.addAndGet(4L + totalLen)
        lastSendTime.set(System.currentTimeMillis())
        // This counts only frames whose write and flush returned without throwing.
        videoSent.incrementAndGet()
        try { onVideoSendDurationNanos?.invoke(dtNs) }
        catch (e: Exception) { DebugLog.add("DP", "onVideoSendDurationNanos handler threw: ${e.message}") }
    }

    /**
     * Send a type 0x09 keyframe request.
     * Empty payload; the wire frame is just [4-byte payload_len=1][1-byte type=0x09].
     */
    fun sendKeyframeRequest() {
        // An empty payload gives a length prefix of 1, just the type byte.
        sendFrame(0x09, ByteArray(0))
    }

    /**
     * Read one incoming frame. Returns null on a bad frame length or when not connected.
     * Blocking — must be called from IO context.
     */
    fun readFrame(): Pair<Byte, ByteArray>? {
        val inp = input ?: return null
        // readInt throws EOFException when the stream ends, and that reaches the catch in
        // readerLoop. A null return here comes only from a missing input or an out-of-range
        // length.
        val length = inp.readInt()
        // A length of 0 would leave no type byte to read at index 0. The upper cap bounds the
        // allocation a corrupt length prefix can cause.
        if (length < 1 || length > 200_000) {
            DebugLog.add("DP", "bad frame len=$length")
            return null
        }
        val typePayload = ByteArray(length)
        // readFully throws EOFException if the stream ends partway through a frame.
        inp.readFully(typePayload)
        wireBytes.addAndGet(4L + length)
        val type = typePayload[0]
        // The copy drops the type byte; a length of exactly 1 yields an empty payload, as used by
        // ping and keyframe frames.
        val payload = if (length > 1) typePayload.copyOfRange(1, length) else ByteArray(0)
        return Pair(type, payload)
    }

    /** Continuous reader loop: dispatches incoming frames to callbacks. */
    private suspend fun readerLoop() {
        DebugLog.add("DP", "reader loop started")
        // Captured on exception or bad frame so the unexpected-disconnect notification
        // below can log a meaningful cause. Null when the loop ends because
        // `disconnect()` was called — in that case `isConnected` is already false
        // and we skip the notification.
        var disconnectReason: String? = null
        try {
            while (isConnected) {
                val frame = readFrame()
                if (frame == null) {
                    disconnectReason = "EOF/short-frame"
                    break
                }
                val type = frame.first
                val payload = frame.second

                // The type is masked so bytes 0x80 and above compare as positive values rather
                // than negative ones.
                when (type.toInt() and 0xFF) {
                    0x02 -> {
                        // The codec is read per frame, so a change to callCodec applies from the
                        // next 0x02 frame on.
                        when (callCodec) {
                            CallCodec.Opus -> {
                                // payload: [4-byte seq][2-byte opusLen][opus bytes]
                                if (payload.size < 6) {
                                    DebugLog.add("DP", "audio frame too short size=${payload.size}")
                                    continue
                                }
                                val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
                                val seq = buf.int
                                // The length is masked to read as unsigned 0..65535. For example,
                                // a 40000-byte blob is sent by sendAudio as short -25536 and comes
                                // back as 40000 here.
                                val opusLen = buf.short.toInt() and 0xFFFF
                                // opusLen may be smaller than the bytes present; any bytes after
                                // it are ignored. For example, a 100-byte payload allows opusLen
                                // up to 94.
                                if (opusLen > payload.size - 6) {
                                    DebugLog.add("DP", "audio frame opusLen=$opusLen exceeds payload=${payload.size}")
                                    continue
                                }
                                val opusPayload = ByteArray(opusLen)
                                buf.get(opusPayload)
                                // This callback, onRawPcmFrame and onVideoFrame are not wrapped in
                                // try. An exception from them reaches the outer catch, ends the
                                // reader loop and fires onDisconnected.
                                onAudioFrame?.invoke(seq, opusPayload)
                            }
                            CallCodec.RawPcm -> {
                                // payload: bare 1920-byte PCM block (no seq/opusLen header).
                                // Drop frames of any other size.
                                if (payload.size != 1920) {
                                    DebugLog.add("DP", "raw_pcm frame bad size=${payload.size} (expected 1920) — dropped")
                                    continue
                                }
                                // payload is a fresh copy made in readFrame, so the handler may
                                // keep it.
                                onRawPcmFrame?.invoke(payload)
                            }
                        }
                    }
                    0x03 -> {
                        DebugLog.add("DP", "ping received")
                    }
                    0x04 -> {
                        videoReceivedFromPeer.incrementAndGet()
                        onVideoFrame?.invoke(payload)
                    }
                    0x05 -> {
                        // Payload: [1 byte severity][4 bytes audioBps BE][4 bytes videoBps BE]
                        // The 5-byte (audio-only) form decodes with videoBps = 0.
                        if (payload.size >= 9) {
                            val severity = payload[0].toInt() and 0xFF
                            // This is big-endian assembly. For example, bytes 00 00 7D 00 give
                            // 32000, and a value with the top bit set comes out as a negative Int.
                            val audioBps = ((payload[1].toInt() and 0xFF) shl 24) or
                                           ((payload[2].toInt() and 0xFF) shl 16) or
                                           ((payload[3].toInt() and 0xFF) shl 8) or
                                           (payload[4].toInt() and 0xFF)
                            val videoBps = ((payload[5].toInt() and 0xFF) shl 24) or
                                           ((payload[6].toInt() and 0xFF) shl 16) or
                                           ((payload[7].toInt() and 0xFF) shl 8) or
                                           (payload[8].toInt() and 0xFF)
                            DebugLog.add("DP", "control frame: severity=$severity audio_bps=$audioBps video_bps=$videoBps")
                            try {
                                onControlFrame?.invoke(severity, audioBps, videoBps)
                            } catch (e: Exception) {
                                DebugLog.add("DP", "onControlFrame error: ${e.message}")
                            }
                        } else if (payload.size >= 5) {
                            // Legacy 5-byte form — videoBps defaults to 0.
                            val severity = payload[0].toInt() and 0xFF
                            val bps = ((payload[1].toInt() and 0xFF) shl 24) or
                                      ((payload[2].toInt() and 0xFF) shl 16) or
                                      ((payload[3].toInt() and 0xFF) shl 8) or
                                      (payload[4].toInt() and 0xFF)
                            DebugLog.add("DP", "control frame (legacy 5-byte): severity=$severity audio_bps=$bps")
                            try {
                                onControlFrame?.invoke(severity, bps, 0)
                            } catch (e: Exception) {
                                DebugLog.add("DP", "onControlFrame error: ${e.message}")
                            }
                        } else {
                            DebugLog.add("DP", "control frame too short size=${payload.size}")
                        }
                    }
                    0x09 -> {
                        // Keyframe request. Empty payload.
                        DebugLog.add("DP", "keyframe request received (0x09)")
                        try {
                            onKeyframeRequest?.invoke()
                        } catch (e: Exception) {
                            DebugLog.add("DP", "onKeyframeRequest error: ${e.message}")
                        }
                    }
                    else -> {
                        DebugLog.add("DP", "unknown frame type=${type.toInt() and 0xFF}")
                    }
                }
            }
        } catch (e: Exception) {
            if (isConnected) {
                // Only treat unexpected errors (not teardown close) as signal
                disconnectReason = e.message ?: e.javaClass.simpleName
                DebugLog.add("DP", "reader error: $disconnectReason")
            }
            // If isConnected is already false the error is expected (disconnect
            // called deliberately), so we leave disconnectReason null and skip
            // firing onDisconnected below.
        }
        // Only notify if the drop was unexpected — i.e. we weren't already torn
        // down by an explicit disconnect() call.
        if (isConnected && disconnectNotified.compareAndSet(false, true)) {
            isConnected = false
            val reason = disconnectReason ?: "reader-loop-exited"
            DebugLog.add("DP", "unexpected disconnect: $reason — firing onDisconnected")
            try {
                onDisconnected?.invoke(reason)
            } catch (e: Exception) {
                DebugLog.add("DP", "onDisconnected handler threw: ${e.message}")
            }
        }
        DebugLog.add("DP", "reader loop ended")
    }

    /** Keep-alive loop: checks every 5 s and sends a ping after 15 s without writes. */
    private suspend fun keepAliveLoop() {
        val PING_INTERVAL_MS = 5_000L
        val IDLE_THRESHOLD_MS = 15_000L
        DebugLog.add("DP", "keep-alive loop started")
        // Track unexpected disconnects from keep-alive errors (not from
        // cancellation which happens on deliberate disconnect).
        var keepAliveDisconnectReason: String? = null
        try {
            while (isConnected) {
                // delay is a cancellation point. The CancellationException raised after
                // disconnect() is caught below with isConnected false and ignored.
                delay(PING_INTERVAL_MS)
                // This re-checks after the sleep so no ping is attempted on a connection torn down
                // during the delay.
                if (!isConnected) break
                val idleMs = System.currentTimeMillis() - lastSendTime.get()
                // Because checks run every 5 s, a ping goes out between 15 and 20 s after the last
                // write. For example, with the last write at 0 s and checks at 5, 10, 15 and 20 s,
                // the ping is sent at the 15 s check.
                if (idleMs >= IDLE_THRESHOLD_MS) {
                    try {
                        sendFrame(0x03, ByteArray(0))
                        DebugLog.add("DP", "ping sent (idle ${idleMs}ms)")
                    } catch (e: Exception) {
                        // Write error — only treat as disconnect if we weren't already torn down.
                        if (isConnected) {
                            keepAliveDisconnectReason = "ping-write: ${e.message}"
                            DebugLog.add("DP", "keep-alive write error: ${e.message}")
                        }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            if (isConnected) {
                // Any error while still connected counts as an unexpected disconnect.
                keepAliveDisconnectReason = e.message ?: e.javaClass.simpleName
                DebugLog.add("DP", "keep-alive error: $keepAliveDisconnectReason")
            }
            // If isConnected is false, the cancellation was deliberate — skip.
        }
        // Notify only if we exited due to an actual error (not a clean teardown).
        val reason = keepAliveDisconnectReason
        // reason must be non-null, so a plain loop exit or a cancellation never notifies. Only a
        // ping write error or another exception caught while still connected does.
        if (isConnected && reason != null && disconnectNotified.compareAndSet(false, true)) {
            isConnected = false
            DebugLog.add("DP", "unexpected disconnect via keep-alive: $reason — firing onDisconnected")
            try {
                onDisconnected?.invoke(reason)
            } catch (e: Exception) {
                DebugLog.add("DP", "onDisconnected handler threw: ${e.message}")
            }
        }
    }

    /**
     * Disconnect the data plane and cancel all coroutines.
     * Safe to call multiple times.
     */
    fun disconnect() {
        DebugLog.add("DP", "disconnecting")
        // Mark as manually disconnected before tearing down sockets so the
        // reader/keep-alive loops don't fire onDisconnected during the teardown.
        disconnectNotified.set(true)
        isConnected = false
        keepAliveJob?.cancel()
        readerJob?.cancel()
        // Closing the connection is what unblocks a reader stuck in readInt, because cancelling
        // the job does not interrupt blocking stream I/O. The read then throws, and since
        // isConnected is already false, the reader treats it as deliberate.
        try { conn?.close() } catch (_: Exception) {}
        conn = null
        output = null
        input = null
        DebugLog.add("DP", "disconnected")
    }

    companion object {
        /** Convert a hex string (spaces ignored) to a ByteArray. */
        private fun hexToBytes(hex: String): ByteArray {
            // Only space characters are stripped; other whitespace is left in place.
            val clean = hex.replace(" ", "")
            // An empty string passes this check and yields an empty array, which the 32-byte
            // require in the caller then rejects.
            require(clean.length % 2 == 0) { "hex string must have even length" }
            val out = ByteArray(clean.length / 2)
            for (i in out.indices) {
                val hi = Character.digit(clean[i * 2], 16)
                val lo = Character.digit(clean[i * 2 + 1], 16)
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return out
        }
    }
}
