package ru.calneria.app.ui.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.ConnectivityManager
import android.util.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

import sonic.Sonic

import ru.calneria.app.CalneriaApp
import ru.calneria.app.transport.CallCodec
import ru.calneria.app.transport.DataPlaneClient
import ru.calneria.app.ui.settings.CallSettings
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceCapabilities
import ru.calneria.app.util.NetworkType

/**
 * HTTP-mode call audio manager.
 *
 * Captures mic via [AudioRecord], encodes 20 ms frames → [DataPlaneClient].
 * Receives frames from [DataPlaneClient] → jitter buffer → time-stretch
 * boundary → [AudioTrack] playback. Also handles adaptive bitrate,
 * metered-network clamping and codec-aware reconnect.
 *
 * **VAD / DTX policy:**
 * - Sender (Opus): **DTX OFF** + CBR locked. No in-band silence indicators.
 * - Receiver: a decoded frame is not enqueued when
 *   `RMS < VAD_THRESHOLD(0.005)` AND `jitterAvailableMs >= VAD_GATE_MS(200)`.
 *   The backlog gate prevents eliding while the buffer is draining.
 *   Applies to both the Opus and the raw_pcm receive paths.
 *
 * **Bounded lag policy:**
 * - backlog<200ms  → speed 1.00  (normal, no time-stretch)
 * - 200..500ms     → 1.05..1.15
 * - 500..2000ms    → 1.20..1.30
 * - >2000ms        → HARD-DROP to the last 200ms + fade-in
 */
class HttpCallAudioManager {

    companion object {
        private const val TAG = "CallAudioEngine"
        private const val SAMPLE_RATE = 48000
        // 20 ms frame at 48 kHz mono = 960 samples = 1920 bytes PCM16.
        private const val FRAME_SIZE = 960
        /**
         * Starting bitrate only; applyTierIfChanged, reevaluateMetered and liftMeteredOverride
         * overwrite it during the call.
         */
        private const val OPUS_BITRATE_BPS = 32000   // CBR @ 32 kbps
        /**
         * Output buffer for one encoded frame; encode writes at most this many bytes.
         */
        private const val OPUS_MAX_PAYLOAD = 4000
        private const val FRAME_MS = 20

        /** Bounded lag tier boundaries (ms). */
        private const val TIER1_BACKLOG_MS = 200      // ≥ → 1.05
        private const val TIER2_BACKLOG_MS = 500      // ≥ → 1.20
        private const val HARD_DROP_MS = 2000         // > → DROP + fade-in

        /** Hard-drop keep window: ≤ 10 in-flight frames (≤200 ms). */
        private const val DROP_KEEP_FRAMES = 10
        /**
         * 10 frames × 20 ms = 200 ms.
         */
        private const val DROP_KEEP_MS = DROP_KEEP_FRAMES * FRAME_MS

        /** Fade-in envelope length after hard-drop (samples, 5 ms at 48 kHz). */
        private const val FADE_IN_SAMPLES = (5 * SAMPLE_RATE) / 1000

        /** Speed change-detector epsilon. When the derived speed shifts by
         *  more than this floating point delta we count it as a tier change. */
        private const val SPEED_DELTA_EPS = 0.02f

        /**
         * Decoded-RMS VAD threshold for elide-on-receive.
         *
         * When `decoded frame RMS < VAD_THRESHOLD` AND
         * `jitterAvailableMs >= VAD_GATE_MS`, the frame is not enqueued for
         * playback. 0.005 normalised ≈ -46 dBFS.
         */
        private const val VAD_THRESHOLD = 0.005f
        private const val VAD_GATE_MS = TIER1_BACKLOG_MS

        /**
         * Poll interval of the tier-policy and time-stretch detector loops.
         */
        private const val TIER_POLICY_INTERVAL_MS = 50L
    }

    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    var dataPlane: DataPlaneClient? = null
        private set

    /** Adaptive bitrate controller. Replaced per session. */
    @Volatile
    internal var adaptive: AdaptiveBitrate? = null

    private var captureJob: Job? = null

    /**
     * The [CallSettings] set via [configure]. Drives AEC/NS/AGC enable flags,
     * mic gain, the audio route and the metered-network policy.
     */
    @Volatile
    private var settings: CallSettings? = null

    /**
     * Explicit "use loudspeaker" override. When `true`, [applyAudioRoute]
     * forces `setSpeakerphoneOn(true)` regardless of the `audio_output` setting.
     */
    @Volatile
    var preferSpeaker: Boolean = false

    /**
     * Frame/byte counters. `sent*` are bumped by the captureLoop, `recv*` by the
     * data-plane receive callbacks (payload bytes only).
     */
    internal val sentFrames = AtomicLong(0L)
    internal val sentBytes = AtomicLong(0L)
    internal val recvFrames = AtomicLong(0L)
    internal val recvBytes = AtomicLong(0L)

    /**
     * Codec selected for the current call. Set in [startInternal] before the
     * capture / playback coroutines spin up; reset to Opus in [stop].
     */
    @Volatile
    internal var activeCodec: CallCodec = CallCodec.Opus

    private val _codecState = MutableStateFlow(CallCodec.Opus)
    /** Currently active call codec. Exported so UI can render codec badges. */
    val codecState: StateFlow<CallCodec> = _codecState.asStateFlow()

    /** Metered-network state of the current call. */
    private val _meteredState = MutableStateFlow(MeteredState.NotMetered)
    val meteredState: StateFlow<MeteredState> = _meteredState.asStateFlow()

    /** Last-applied metered enforcement: true → encoder should be at SPARSE bps regardless
     *  of what the AdaptiveBitrate currently says. Cleared when going unmetered. */
    @Volatile private var meteredEnforce = false
    @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Decoded PCM16 frames awaiting playback. */
    internal val jitterQueue = ArrayDeque<ShortArray>()
    /** Guards [jitterQueue]; contention is brief and bounded by the
     *  network arrival rate. */
    internal val jitterLock = Any()
    /** Most recently applied playback speed (atomic enough through @Volatile). */
    @Volatile internal var currentSpeed = 1f
    /** Master switch for time-stretch (false on low-end devices via
     *  `DeviceCapabilities`). When false, [selectSpeedAndMaybeDrop] keeps
     *  speed at 1 (the hard-drop path still applies). */
    @Volatile internal var timeStretchAllowed = true
    /** Set when time-stretch fails at runtime; forces speed 1 for the rest of the session. */
    @Volatile internal var timeStretchBroken = false
    /** Sample-level fade-in envelope state. Holds the number of samples
     *  remaining in the current fade-in (`FADE_IN_SAMPLES` post-drop, 0
     *  outside of fade-in). consumed by [applyFadeIn]. */
    @Volatile internal var fadeInSamplesRemaining = 0

    @Volatile internal var opusEncoder: OpusEncoder? = null
    @Volatile private var opusDecoder: OpusDecoder? = null
    internal var audioRecord: AudioRecord? = null
    internal var audioTrack: AudioTrack? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null

    internal val isRunning = AtomicBoolean(false)
    internal val isMuted = AtomicBoolean(false)
    @Volatile internal var micGainMul: Float = 1.0f
    internal val outSeq = AtomicInteger(0)
    private val lastReceivedSeq = AtomicInteger(-1)

    internal val _reconnectStatus = MutableStateFlow(ReconnectStatus.Connected)
    /** Exported flow for the call screen overlay. */
    val reconnectStatus: StateFlow<ReconnectStatus> = _reconnectStatus.asStateFlow()

    /** Set when start() is called so reconnect can reuse the call metadata
     * after a drop. Cleared on stop(). */
    @Volatile private var currentCallId: String? = null
    @Volatile private var currentHost: String? = null

    /** In-flight reconnect coroutine; null when not reconnecting. Cancelled in stop(). */
    @Volatile private var reconnectJob: Job? = null

    /**
     * Optional server-control frame handler (severity, audio bps, video bps).
     * Runs on the data-plane thread.
     */
    @Volatile var onServerControl: ((severity: Int, audioBps: Int, videoBps: Int) -> Unit)? = null

    /** Fired when reconnect ultimately fails — wire to end-call screen. */
    var onReconnectGiveUp: (() -> Unit)? = null

    /** Stores the call settings and derives the software mic gain multiplier. */
    fun configure(s: CallSettings) {
        settings = s
        // micGain 0 gives x1.0, and captureLoop then skips scaling. 5 gives x1.5 and 10 gives
        // x2.0.
        micGainMul = s.micGain * 0.1f + 1.0f
        DebugLog.add(
            TAG,
            "configure aec=${s.echoCancel} ns=${s.noiseSuppress} micGain=${s.micGain}" +
                "(x${"%.2f".format(micGainMul)}) audioQ=${s.audioQuality} output=${s.audioOutput}"
        )
        if (s.audioQuality == "24khz") {
            DebugLog.add(
                TAG,
                "WARN audio_quality=24khz requested but pipeline fixed to 48kHz — see CallSettings note; setting persisted but ignored at runtime"
            )
        }
    }

    /**
     * Compute RMS amplitude (0.0..1.0 normalized) of one PCM16 frame. Used by
     * the receive-side VAD gate.
     */
    private fun frameRMS(samples: ShortArray): Float {
        if (samples.isEmpty()) return 0f
        var sum = 0.0
        for (v in samples) {
            // Dividing by 32768 maps -32768 to exactly -1.0, which keeps the result in 0..1. An
            // empty frame returns 0 before the division by size.
            val n = v / 32768.0
            sum += n * n
        }
        return Math.sqrt(sum / samples.size).toFloat()
    }

    /** Current jitter backlog in milliseconds. */
    internal fun jitterAvailableMs(): Int = synchronized(jitterLock) {
        // Every queued frame counts as 20 ms, including frames trimmed to fewer than 960 samples.
        // Example: 12 frames read as 240 ms.
        jitterQueue.size * FRAME_MS
    }

    /**
     * Bounded lag policy boundary reader. Reads current jitter queue size and
     * returns the corresponding playback speed, plus a side-effect "drop older
     * frames if backlog>2s" decision made under the queue lock.
     */
    internal fun selectSpeedAndMaybeDrop(): Float {
        val backlogMs = synchronized(jitterLock) {
            val backlog = jitterQueue.size * FRAME_MS
            // Strictly greater: exactly 100 frames (2000 ms) still maps to speed 1.30, while 101
            // frames (2020 ms) trigger the drop.
            if (backlog > HARD_DROP_MS) {
                // Drop in-flight frames down to 200ms tail. Then arm fade-in.
                val dropFrames = jitterQueue.size - DROP_KEEP_FRAMES
                if (dropFrames > 0) {
                    repeat(dropFrames) { jitterQueue.pollFirst() }
                }
                fadeInSamplesRemaining = FADE_IN_SAMPLES
                DebugLog.add(
                    TAG,
                    "jitter HARD-DROP backlog=${backlog}ms → kept last ${DROP_KEEP_MS}ms, fade-in armed"
                )
                // This return leaves the whole function from inside the inline synchronized block,
                // so a hard-drop always yields speed 1. Example: 120 queued frames = 2400 ms; the
                // 110 oldest are polled from the head and the newest 10 (200 ms) stay.
                return 1f
            }
            backlog
        }
        // Tier-based pacing (only when time-stretch is enabled; otherwise force 1.0).
        if (!timeStretchAllowed || timeStretchBroken) return 1f
        return when {
            backlogMs < TIER1_BACKLOG_MS -> 1f
            backlogMs < TIER2_BACKLOG_MS -> {
                // Linear interp inside [200, 500) → [1.05, 1.15).
                val ratio = (backlogMs - TIER1_BACKLOG_MS).toFloat() /
                            (TIER2_BACKLOG_MS - TIER1_BACKLOG_MS)
                // Example: 350 ms gives ratio 0.5 and speed 1.10. At 500 ms the speed steps from
                // just under 1.15 to 1.20.
                1.05f + ratio * (1.15f - 1.05f)
            }
            else -> {
                // Linear interp inside [500, 2000] → [1.20, 1.30].
                val ratio = (backlogMs - TIER2_BACKLOG_MS).toFloat() /
                            (HARD_DROP_MS - TIER2_BACKLOG_MS)
                // Example: 1250 ms gives ratio 0.5 and speed 1.25; 2000 ms gives exactly 1.30.
                1.20f + ratio * (1.30f - 1.20f)
            }
        }
    }

    /** Mutate a frame in-place if a fade-in envelope is pending. Called
     *  between dequeue and AudioTrack.write. Cheap path: env is `0` outside
     *  of post-drop windows (single volatile read + jump). */
    internal fun applyFadeIn(frame: ShortArray) {
        val rem = fadeInSamplesRemaining
        if (rem <= 0) return
        val n = minOf(frame.size, rem)
        // With rem = 240, base is 0, so the first sample is scaled to 0 and the gain climbs
        // linearly to 239/240. A 960-sample frame uses up the whole envelope in one call; a
        // shorter frame leaves the rest for the next one, which resumes from base.
        val base = FADE_IN_SAMPLES - rem       // 0..FADE_IN_SAMPLES-1
        for (i in 0 until n) {
            val envelope = ((base + i).toFloat() / FADE_IN_SAMPLES.toFloat()).coerceAtMost(1f)
            // Float-to-Int truncates toward zero, and an envelope of at most 1 keeps the result
            // inside the Short range.
            frame[i] = (frame[i] * envelope).toInt().toShort()
        }
        fadeInSamplesRemaining = (rem - n).coerceAtLeast(0)
    }

    /**
     * Start the audio manager; the data-plane token is requested first.
     *
     * @param codec The codec selected by the caller. Defaults to [CallCodec.Opus].
     *              When [CallCodec.RawPcm] is selected, the Opus encoder/decoder are
     *              skipped and PCM16 frames route through the raw_pcm data-plane path.
     */
    fun start(callId: String, codec: CallCodec = CallCodec.Opus) {
        // getAndSet claims the running flag before the coroutine launches, so if two starts race
        // only one proceeds and the other returns here without effect.
        if (isRunning.getAndSet(true)) return
        DebugLog.add(TAG, "Starting audio for call $callId codec=$codec (will request token)")
        scope.launch {
            requestTokenAndStart(callId, codec)
        }
    }

    /**
     * Pre-acquired-token path: the caller already has the data-plane
     * coordinates and token, so no token request is made.
     */
    fun startWithToken(
        callId: String,
        host: String,
        port: Int,
        token: String,
        codec: CallCodec = CallCodec.Opus,
    ) {
        if (isRunning.getAndSet(true)) return
        DebugLog.add(TAG, "Starting audio for call $callId codec=$codec (token provided)")
        scope.launch {
            runStartWithToken(callId, host, port, token, codec)
        }
    }

    internal suspend fun startInternal(
        callId: String,
        host: String,
        port: Int,
        token: String,
        codec: CallCodec = CallCodec.Opus,
    ) {
        // Save for potential reconnect after drop.
        currentCallId = callId
        currentHost = host
        // Reset to -1 so any first received seq from 0 up raises it.
        lastReceivedSeq.set(-1)
        _reconnectStatus.value = ReconnectStatus.Connected

        activeCodec = codec
        _codecState.value = codec

        val dp = DataPlaneClient()
        dp.connect(host, port, callId, token)
        dp.callCodec = codec  // tell DP which wire path to use
        dataPlane = dp
        // Detect unexpected disconnects to trigger reconnect.
        dp.onDisconnected = { reason ->
            DebugLog.add(TAG, "DP disconnect detected: $reason — entering Reconnecting state")
            handleUnexpectedDisconnect()
        }

        // Plumb send-duration samples into the bitrate controller.
        val bitrate = AdaptiveBitrate().also { adaptive = it }
        dp.onSendDurationNanos = { nanos ->
            bitrate.recordSend(nanos)
        }

        // TIER_CONTROL frames map the server audio bps back to a Tier
        // that overrides the client-side estimate.
        dp.onControlFrame = { severity, audioBps, videoBps ->
            val serverTier = Tier.fromBps(audioBps)
            bitrate.setServerTier(serverTier)
            DebugLog.add(
                TAG,
                "0x05 received severity=$severity audio_bps=$audioBps video_bps=$videoBps " +
                    "→ audioTier=$serverTier",
            )
            applyTierIfChanged(bitrate.evaluate(System.currentTimeMillis()))
            // Wrapped in try so a faulty handler can't crash the reader thread.
            try { onServerControl?.invoke(severity, audioBps, videoBps) }
            catch (e: Exception) { DebugLog.add(TAG, "onServerControl handler threw: ${e.message}") }
        }

        // Apply the route BEFORE audio devices open, since AudioRecord/AudioTrack
        // open against the current route.
        applyAudioRoute()

        setupAudioDevices()

        outSeq.set(0)

        // Codec selection — lock encoder/decoder choice to the negotiated codec:
        //   - Opus: build OpusEncoder + OpusDecoder.
        //   - RawPcm: skip Opus codec entirely; PCM16 travels as-is.
        when (codec) {
            CallCodec.Opus -> {
                // CBR-locked Opus encoder, DTX OFF.
                val encoder = OpusEncoder(
                    SAMPLE_RATE,
                    1,
                    OpusApplication.OPUS_APPLICATION_VOIP
                ).apply {
                    setBitrate(OPUS_BITRATE_BPS)
                    setUseVBR(false)
                    setUseDTX(false)
                }
                // Log the effective encoder config and fail fast if the
                // CBR / DTX-OFF lock was not honoured.
                DebugLog.add(
                    TAG,
                    "Opus encoder: Fs=$SAMPLE_RATE ch=1 app=VOIP " +
                        "bitrate=${encoder.bitrate} " +
                        "useVBR=${encoder.useVBR} useDTX=${encoder.useDTX}",
                )
                // These throw before the encoder is stored and before the decoder, callbacks and
                // loops are set up, so no session runs with VBR or DTX on.
                if (encoder.useVBR) {
                    throw IllegalStateException("Opus VBR must be OFF (CBR enforced)")
                }
                if (encoder.useDTX) {
                    throw IllegalStateException("Opus DTX must be OFF")
                }
                opusEncoder = encoder

                opusDecoder = OpusDecoder(SAMPLE_RATE, 1)
                DebugLog.add(
                    TAG,
                    "Opus decoder: Fs=$SAMPLE_RATE ch=1 (PLC default)",
                )
            }
            CallCodec.RawPcm -> {
                // No Opus codec. The encoder/decoder fields stay null so the
                // audio paths know to skip Opus and use PCM directly.
                opusEncoder = null
                opusDecoder = null
                // 1920 bytes × 50 frames/s = 96,000 bytes/s = 768 kbps.
                DebugLog.add(TAG, "raw_pcm mode — Opus codec skipped, 1920 bytes/frame, 768 kbps fixed")
            }
        }

        // Reset jitter / time-stretch / fade-in state for the new call session.
        synchronized(jitterLock) { jitterQueue.clear() }
        currentSpeed = 1f
        fadeInSamplesRemaining = 0
        timeStretchBroken = false
        // timeStretchAllowed is a one-shot per-session decision; falls back to
        // true when the app context is not available or the check throws.
        timeStretchAllowed = try {
            val ctx = CalneriaApp.appContext
            if (ctx != null) DeviceCapabilities.supportsTimeStretch(ctx) else true
        } catch (e: Exception) {
            DebugLog.add(TAG, "supportsTimeStretch threw: ${e.message} — defaulting to true")
            true
        }
        DebugLog.add(TAG, "Phase 6 timeStretchAllowed=$timeStretchAllowed (call session start)")

        // Decode happens in the network callback so the playback side
        // stretches PCM16 frames, not compressed Opus packets.
        dp.onAudioFrame = onAudioFrame@{ seq, opusPayload ->
            try {
                // Monotonic max-seq guard: out-of-order arrivals can raise
                // `seq` but never regress it.
                var observedSeq = lastReceivedSeq.get()
                // Compare-and-set loop. If another callback moved the value between get and set,
                // it re-reads and retries. It exits once the stored value is at least seq, so the
                // value only ever rises.
                while (seq > observedSeq) {
                    if (lastReceivedSeq.compareAndSet(observedSeq, seq)) {
                        break
                    }
                    observedSeq = lastReceivedSeq.get()
                }
                recvBytes.addAndGet(opusPayload.size.toLong())
                // This is counted before the decoder check, so frames dropped below still count as
                // received in the adaptive loop's loss estimate.
                val totalRecv = recvFrames.incrementAndGet()
                if (totalRecv <= 5L || totalRecv % 250L == 0L) {
                    DebugLog.add(TAG, "opus recv seq=$seq opusBytes=${opusPayload.size} jitterMs=${jitterAvailableMs()}")
                }
                // In raw_pcm mode the decoder is null, so Opus frames stop here after being
                // counted.
                val dec = opusDecoder ?: return@onAudioFrame
                var pcm = ShortArray(FRAME_SIZE)
                val outCountPerCh = dec.decode(
                    opusPayload, 0, opusPayload.size,
                    pcm, 0, FRAME_SIZE, /* decodeFec */ false
                )
                // A zero or negative sample count gives no usable audio, so nothing is enqueued.
                if (outCountPerCh <= 0) return@onAudioFrame
                // VAD gate. Decoded RMS below VAD_THRESHOLD with a healthy
                // backlog (>= VAD_GATE_MS) counts as silence and is not
                // enqueued. The decoder still ran, since its state needs
                // every frame.
                val rms = frameRMS(pcm)
                val availMs = jitterAvailableMs()
                if (rms < VAD_THRESHOLD && availMs >= VAD_GATE_MS) {
                    if (totalRecv <= 5L || totalRecv % 250L == 0L) {
                        DebugLog.add(TAG, "VAD elide seq=$seq rms=${"%.4f".format(rms)} backlog=${availMs}ms")
                    }
                    return@onAudioFrame
                }
                // Trim to the decoded sample count (short frames only).
                if (outCountPerCh != FRAME_SIZE) pcm = pcm.copyOf(outCountPerCh)
                synchronized(jitterLock) { jitterQueue.addLast(pcm) }
            } catch (e: Exception) {
                if (isRunning.get()) DebugLog.add(TAG, "playback/decode error: ${e.message}")
            }
        }

        // raw_pcm receive path: PCM16 LE bytes are converted to samples and
        // enqueued directly into the jitter buffer.
        dp.onRawPcmFrame = onRawPcmFrame@{ pcmBytes ->
            try {
                recvBytes.addAndGet(pcmBytes.size.toLong())
                val totalRecv = recvFrames.incrementAndGet()
                // Exactly 960 samples are read. A payload under 1920 bytes throws
                // BufferUnderflowException, which the catch below logs; bytes past 1920 are
                // ignored.
                val pcm = ShortArray(FRAME_SIZE)
                val buf = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until FRAME_SIZE) {
                    pcm[i] = buf.getShort()
                }
                if (totalRecv <= 5L || totalRecv % 250L == 0L) {
                    DebugLog.add(TAG, "raw_pcm recv pcm=${pcmBytes.size}b jitterMs=${jitterAvailableMs()}")
                }
                // VAD gate, same threshold as the Opus path.
                val rms = frameRMS(pcm)
                val availMs = jitterAvailableMs()
                if (rms < VAD_THRESHOLD && availMs >= VAD_GATE_MS) return@onRawPcmFrame
                synchronized(jitterLock) { jitterQueue.addLast(pcm) }
            } catch (e: Exception) {
                if (isRunning.get()) DebugLog.add(TAG, "raw_pcm enqueue error: ${e.message}")
            }
        }

        playbackJob = scope.launch { startPlayback() }
        // Tier-policy loop — every TIER_POLICY_INTERVAL_MS, re-read
        // the bitrate controller's current tier; apply bitrate change when
        // the tier flips.
        tierPolicyJob = scope.launch { runTierPolicyLoop() }
        // Time-stretch sub-loop; it also drives the hard-drop, so it runs even when
        // time-stretch is disabled (selectSpeedAndMaybeDrop then keeps speed at 1).
        stretchDetectorJob = scope.launch { runTimeStretchDetectorLoop() }
        captureJob = scope.launch { runCaptureLoop(dp) }
        // Adaptive loop — tick every 500ms, feed metrics to the controller,
        // apply the computed bitrate to the Opus encoder when the tier changes.
        adaptiveJob = scope.launch {
            // Initial delay so first tick doesn't stomp bitrate during call setup.
            delay(1500)

            var lastSent = 0L
            var lastRecvFrames = 0L
            var lastRecvBytes = 0L
            var lastLogMs = System.currentTimeMillis()
            var lastTickMs = lastLogMs
            var lastSentBytes = 0L
            var elapsedAdaptive = 0L    // ticks of adaptive loop uptime (for reanchor gating)

            while (isActive && isRunning.get()) {
                // Together with the 1500 ms initial delay, the first evaluation comes about 2 s
                // after start.
                delay(500)  // base tick

                val now = System.currentTimeMillis()
                // The peer numbers each frame it sends, so its highest seq tells how many it sent; a
                // muted peer numbers none and so loses none.
                val sent = lastReceivedSeq.get() + 1L
                val expected = (sent - lastSent).coerceAtLeast(0L)
                val actual = recvFrames.get()
                val recvDeltaFrames = (actual - lastRecvFrames).coerceAtLeast(0L)
                val recvDeltaBytes  = recvBytes.get()  - lastRecvBytes
                lastSent = sent
                lastRecvFrames = actual
                lastRecvBytes  = recvBytes.get()

                // Loss estimate from the gap between the peer's sent and our received frames this tick.
                val ratio = when {
                    // Example: 25 frames sent and 20 received in a tick gives loss 0.2. More
                    // received than sent clamps to 0.
                    expected == 0L -> 0.0
                    else -> {
                        val raw = 1.0 - (recvDeltaFrames.toDouble() / expected.toDouble())
                        if (raw < 0.0) 0.0 else if (raw > 1.0) 1.0 else raw
                    }
                }
                adaptive?.recordLoss(ratio)

                // ratioIn = recv share of the total traffic.
                val dtMs     = (now - lastTickMs).coerceAtLeast(1L)
                lastTickMs = now
                // bytes × 8000 / ms is bits per second; for example, 4000 bytes over 1000 ms gives
                // 32,000 bps. The floor of 1 keeps the ratioIn division from dividing by zero.
                val sentNowBytes = sentBytes.get()
                val totalBps = ((sentNowBytes - lastSentBytes + recvDeltaBytes) * 8_000L / dtMs).coerceAtLeast(1L)
                lastSentBytes = sentNowBytes
                val recvBps  = (recvDeltaBytes * 8_000L / dtMs)
                val ratioIn  = (recvBps.toDouble() / totalBps.toDouble()).coerceIn(0.0, 1.0)

                // Reanchor counts elapsed adaptive time, not call uptime.
                elapsedAdaptive++
                adaptive?.reanchor(
                    uptimeSeconds = elapsedAdaptive,     // time since adaptive controller started
                    activePeers = 2,                      // 1:1 call = 2 participants
                )

                // Band metrics for the periodic log line.
                val m = adaptive?.getMetricsSnapshot()?.let {
                    ru.calneria.app.transport.ControlMetrics(fg500 = 0.0, fg1000 = 0.0, ratioIn = ratioIn)
                }

                val tier: Tier? = adaptive?.evaluate(now)
                if (tier != null) applyTierIfChanged(tier)

                // Info-level periodic metrics log (every 10s).
                if (now - lastLogMs >= 10_000) {
                    val diag = m?.let { ", fg500=${"%.2f".format(it.fg500)} fg1000=${"%.2f".format(it.fg1000)} ratioIn=${"%.2f".format(it.ratioIn)}" } ?: ""
                    Log.i("adaptive", "tick: tier=$tier total_bps=${totalBps / 1000} kbps$diag")
                    lastLogMs = now
                }
            }
        }
        // Periodic stats logger every 10 s with the sent / received frame counters.
        diagJob = scope.launch {
            var lastSentPrev = 0L
            var lastRecvPrev = 0L
            while (isActive && isRunning.get()) {
                delay(10_000)
                if (!isRunning.get()) break
                val totalBps = dataPlane?.estimatedBps() ?: 0L
                val nowSent = sentFrames.get()
                val nowRecv = recvFrames.get()
                val deltaSent = nowSent - lastSentPrev
                val deltaRecv = nowRecv - lastRecvPrev
                lastSentPrev = nowSent
                lastRecvPrev = nowRecv
                val overridden = _meteredState.value == MeteredState.MeteredOverridden
                val overrideTag = if (overridden) " [override-active]" else ""
                DebugLog.add(
                    TAG,
                    "diag: queue=${_codecState.value} ${totalBps / 1000} kbps " +
                        "sent=$deltaSent recv=$deltaRecv total_sent=$nowSent total_recv=$nowRecv$overrideTag"
                )
            }
        }

        // Metered-network policy. The initial snapshot drives the starting
        // bitrate clamp; the network callback re-evaluates while the call lives.
        try {
            val ctx = CalneriaApp.appContext
            if (ctx != null) {
                val initialMetered = NetworkType.isMetered(ctx)
                val pref = settings?.lowerOnMetered ?: true
                DebugLog.add(TAG, "metered detection: initial=$initialMetered pref=$pref")
                reevaluateMetered(initialMetered)
                networkCallback = NetworkType.registerCallback(ctx) { nowMetered ->
                    DebugLog.add(TAG, "NetworkCallback fired metered=$nowMetered (state=${_meteredState.value})")
                    reevaluateMetered(nowMetered)
                }
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "metered setup failed: ${e.message}")
        }

        DebugLog.add(TAG, "Audio started (callId=$callId)")
    }

    @Volatile private var tierPolicyJob: Job? = null
    @Volatile private var adaptiveJob: Job? = null
    private var diagJob: Job? = null
    @Volatile private var playbackJob: Job? = null
    @Volatile private var stretchDetectorJob: Job? = null

    /**
     * Sub-loop that reconciles `currentSpeed` against the bounded-lag policy
     * (200ms / 500ms / 2s tiers) every [TIER_POLICY_INTERVAL_MS].
     */
    internal suspend fun timeStretchDetectorLoop() = withContext(Dispatchers.IO) {
        try {
            while (isActive && isRunning.get()) {
                val newSpeed = selectSpeedAndMaybeDrop()
                // Changes of 0.02 or less are ignored. Drift within one tier, such as 1.05 to
                // 1.06, is applied only once it moves more than 0.02 from the last applied speed.
                if (abs(newSpeed - currentSpeed) > SPEED_DELTA_EPS) {
                    DebugLog.add(TAG, "sonic speed Δ → ${"%.2f".format(newSpeed)} (was ${"%.2f".format(currentSpeed)})")
                    currentSpeed = newSpeed
                }
                delay(TIER_POLICY_INTERVAL_MS)
            }
        } catch (e: CancellationException) { /* normal cancellation on stop() */ }
        catch (e: Exception) { DebugLog.add(TAG, "timeStretchDetectorLoop exit: ${e.message}") }
    }

    /** Apply a tier to the Opus encoder bitrate, clamped to SPARSE while
     *  the metered cap is enforced. */
    internal fun applyTierIfChanged(newTier: Tier?) {
        if (newTier == null) return
        // In raw_pcm mode there is no encoder, so tier changes have no effect.
        val encoder = opusEncoder ?: return
        // Metered cap — when meteredEnforce is true, override the requested
        // tier with SPARSE. The adaptive controller keeps tracking its own tier
        // internally, so lifting the cap re-engages from its current state.
        val effectiveTier = if (meteredEnforce) Tier.SPARSE else newTier
        try {
            // The bitrate is written on every call. De-duplication is left to callers such as
            // tierPolicyLoop.
            encoder.bitrate = effectiveTier.bps
            val suffix = if (meteredEnforce) " [metered-clamp]" else ""
            Log.i("Adaptive", "tier change → $effectiveTier (${effectiveTier.bps} bps)$suffix")
            val tag = if (meteredEnforce) " [metered-clamp]" else ""
            DebugLog.add(TAG, "Opus bitrate updated → $effectiveTier (${effectiveTier.bps} bps)$tag")
        } catch (e: Exception) {
            DebugLog.add(TAG, "Opus bitrate setter failed: ${e.message}")
        }
    }

    /**
     * Apply the current metered-network flag to the active encoder.
     * Does NOT bypass the [meteredEnforce] cap by itself — that's [liftMeteredOverride]'s
     * job. When the flag matches the existing cap state, the encoder is left untouched.
     */
    private fun reevaluateMetered(metered: Boolean) {
        val s = settings
        // This runs before the override check. A disabled pref therefore also clears a
        // MeteredOverridden state, because it publishes NotMetered.
        if (s != null && !s.lowerOnMetered) {
            // Pref explicitly disabled — clear enforcement (in case it was set
            // earlier) and let the adaptive controller own the bitrate decision.
            if (meteredEnforce) {
                meteredEnforce = false
                // HIGH is used when no controller exists.
                val tier = adaptive?.evaluate(System.currentTimeMillis()) ?: Tier.HIGH
                applyTierIfChanged(tier)
            }
            _meteredState.value = MeteredState.NotMetered
            return
        }

        // The latch holds until stop() resets the state to NotMetered. liftMeteredOverride is the
        // only way into it.
        if (_meteredState.value == MeteredState.MeteredOverridden) {
            // Override latched — don't re-enforce until stop().
            return
        }

        // When the flag already matches the cap, the encoder is left as is and only the published
        // state is refreshed.
        if (metered != meteredEnforce) {
            meteredEnforce = metered
            DebugLog.add(TAG, "metered state → $metered, re-applying encoder tier")
            // Reapply the last computed tier taking the cap into account.
            val target = if (metered) Tier.SPARSE else (adaptive?.currentTier() ?: Tier.HIGH)
            try {
                opusEncoder?.bitrate = target.bps
                val suffix = if (metered) " [metered-clamp]" else " [metered-unclamp]"
                DebugLog.add(TAG, "Opus bitrate forced → $target (${target.bps} bps)$suffix")
            } catch (e: Exception) {
                DebugLog.add(TAG, "Opus bitrate force failed: ${e.message}")
            }
        }
        _meteredState.value = if (metered) MeteredState.Metered else MeteredState.NotMetered
    }

    /** User override: drop the SPARSE clamp for the rest of this call and
     *  hand the adaptive controller's tier back to the encoder. Persists until
     *  the next [stop]. */
    fun liftMeteredOverride() {
        // This only acts from Metered. In NotMetered there is no clamp to lift, and a second call
        // while overridden does nothing.
        if (_meteredState.value != MeteredState.Metered) return
        meteredEnforce = false
        _meteredState.value = MeteredState.MeteredOverridden
        val controllerTier = adaptive?.currentTier() ?: Tier.HIGH
        try {
            opusEncoder?.bitrate = controllerTier.bps
            DebugLog.add(TAG, "metered override LIFTED — Opus bitrate → $controllerTier (${controllerTier.bps} bps)")
        } catch (e: Exception) {
            DebugLog.add(TAG, "lift override: bitrate setter failed: ${e.message}")
        }
    }

    /**
     * Apply the user-chosen audio route. `audio_output` = "earpiece" (default) or
     * "speaker" (loudspeaker); [preferSpeaker] overrides the setting. Sets
     * MODE_IN_COMMUNICATION. Use [setSpeaker] to override the route mid-call.
     */
    private fun applyAudioRoute() {
        // Any audioOutput value other than "speaker" leaves the loudspeaker off.
        val output = if (preferSpeaker) "speaker" else (settings?.audioOutput ?: "earpiece")
        try {
            val ctx = CalneriaApp.appContext
            if (ctx != null) {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                am?.mode = AudioManager.MODE_IN_COMMUNICATION
                am?.isSpeakerphoneOn = (output == "speaker")
                DebugLog.add(TAG, "audio route: mode=IN_COMMUNICATION output=$output (preferSpeaker=$preferSpeaker)")
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "applyAudioRoute failed: ${e.message}")
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun setupAudioDevices() {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // VOICE_COMMUNICATION source (Android's VoIP capture pipeline).
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, FRAME_SIZE * 2 * 2)
        )

        // Read all toggles once at start; later settings edits are not
        // applied mid-call. Each effect is only created when `isAvailable()`.
        val s = settings
        val echoCancel = s?.echoCancel ?: true
        val noiseSuppress = s?.noiseSuppress ?: true
        // AGC is created only for a mic gain above 0. At micGain 0 both AGC and software gain stay
        // off.
        val agcEnabled = (s?.micGain ?: 0) > 0

        // The effects attach to the recorder's session id, so they must be created after the
        // AudioRecord above. An effect that is wanted but unavailable is skipped without a log
        // line.
        audioRecord?.audioSessionId?.let { sid ->
            if (echoCancel && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sid)?.apply { enabled = true }
                DebugLog.add(TAG, "AEC enabled sid=$sid")
            } else if (!echoCancel) {
                DebugLog.add(TAG, "AEC disabled (user pref)")
            }

            if (noiseSuppress && NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sid)?.apply { enabled = true }
                DebugLog.add(TAG, "NS enabled sid=$sid")
            } else if (!noiseSuppress) {
                DebugLog.add(TAG, "NS disabled (user pref)")
            }

            if (agcEnabled && AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(sid)?.apply { enabled = true }
                DebugLog.add(TAG, "AGC enabled sid=$sid (mic_gain step=${s?.micGain})")
            }
        }

        val minOut = AudioTrack.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minOut, FRAME_SIZE * 2 * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        // Both devices start here. captureLoop and playbackLoop afterwards only read and write.
        audioRecord?.startRecording()
        audioTrack?.play()
    }

    // ------------------------------------------------------------------
    // Capture loop — mic → Opus encode → data-plane send
    // ------------------------------------------------------------------

    internal suspend fun captureLoop(dp: DataPlaneClient) = withContext(Dispatchers.IO) {
        val pcmBuf = ShortArray(FRAME_SIZE)
        val opusBuf = ByteArray(OPUS_MAX_PAYLOAD)
        try {
            while (isActive && isRunning.get()) {
                val read = audioRecord?.read(pcmBuf, 0, FRAME_SIZE) ?: -1
                if (read != FRAME_SIZE) {
                    // Buffer negative or short — skip this frame.
                    delay(1)
                    continue
                }
                // The frame is still read while muted, so the recorder keeps draining. Nothing is
                // encoded, sent or numbered.
                if (isMuted.get()) continue

                // Software mic gain. Multiply each sample by the linear
                // multiplier and clamp to the PCM16 range to avoid wraparound.
                if (micGainMul != 1f) {
                    for (i in pcmBuf.indices) {
                        // Example: 30000 × 1.5 = 45000 clamps to 32767 instead of wrapping to a
                        // negative value.
                        val scaled = (pcmBuf[i] * micGainMul).toInt().coerceIn(-32768, 32767)
                        pcmBuf[i] = scaled.toShort()
                    }
                }

                val encoded: Int
                val rawPcmWire: Boolean = activeCodec == CallCodec.RawPcm
                if (rawPcmWire) {
                    // raw_pcm wire path: PCM16 LE bytes are built below.
                    encoded = 0  // signal short-circuit; actual send happens below
                } else {
                    encoded = opusEncoder?.encode(pcmBuf, 0, FRAME_SIZE, opusBuf, 0, opusBuf.size)
                        ?: 0
                    // A failed encode skips the frame before a seq is taken, so it leaves no gap
                    // in the sent sequence.
                    if (encoded <= 0) continue
                }

                // seq increment is shared by both codec paths.
                val seq = outSeq.getAndIncrement()
                // Counted before dispatch so that a failing send still counts
                // the attempt.
                sentFrames.incrementAndGet()
                if (rawPcmWire) {
                    // raw_pcm wire: 1920 bytes PCM16 LE.
                    withContext(Dispatchers.IO) {
                        val buf = ByteArray(FRAME_SIZE * 2)
                        for (i in 0 until FRAME_SIZE) {
                            val s = pcmBuf[i].toInt()
                            // Little-endian, low byte first. Sample -2 (0xFFFE) becomes FE then
                            // FF, matching the LITTLE_ENDIAN read on the receive path.
                            buf[i * 2] = (s and 0xFF).toByte()
                            buf[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                        }
                        if (seq < 5) DebugLog.add(TAG, "raw_pcm send seq=$seq bytes=${buf.size}")
                        dp.sendRawPcm(buf)
                    }
                } else {
                    // The send is blocking, so it runs on Dispatchers.IO.
                    withContext(Dispatchers.IO) {
                        if (seq < 5) DebugLog.add(TAG, "opus send seq=$seq encoded=$encoded")
                        // opusBuf is reused for the next frame, so only the encoded bytes are
                        // copied out for this send.
                        dp.sendAudio(seq, opusBuf.copyOf(encoded))
                    }
                    // sentBytes grows only on the Opus path. raw_pcm sends are counted in
                    // sentFrames only.
                    sentBytes.addAndGet(encoded.toLong())
                }
            }
        } catch (e: CancellationException) {
            // Normal cancellation during stop() — don't spam logs.
        } catch (e: Exception) {
            if (isRunning.get()) DebugLog.add(TAG, "capture loop error: ${e.message}")
        }
    }

    // ------------------------------------------------------------------
    // Playback loop — jitter buffer + time-stretch + AudioTrack write
    // ------------------------------------------------------------------
    //
    // One decoded frame is taken from the jitter queue per tick, the fade-in
    // envelope is applied, and the frame is written either directly or through
    // the time-stretcher. When the queue is empty the loop waits 2 ms.

    internal suspend fun playbackLoop() = withContext(Dispatchers.IO) {
        try {
            while (isActive && isRunning.get()) {
                // poll takes the oldest frame from the head, while the receive callbacks append at
                // the tail.
                val frame: ShortArray? = synchronized(jitterLock) { jitterQueue.poll() }
                if (frame == null) {
                    delay(2)
                    continue
                }
                // The fade-in runs before any time-stretch, so the envelope shapes the decoded
                // samples.
                applyFadeIn(frame)
                val speed = currentSpeed
                // Within 0.02 of 1.0 the stretcher is bypassed and the frame is written unchanged.
                if (!timeStretchAllowed || abs(speed - 1f) < SPEED_DELTA_EPS) {
                    audioTrack?.write(frame, 0, frame.size)
                    continue
                }
                // Time-stretch path: feed one frame and drain whatever is ready.
                val sonic = ensureSonicStreamSafe()
                if (sonic == null) {
                    audioTrack?.write(frame, 0, frame.size)
                    continue
                }
                sonicSetSpeed(sonic, speed)
                try {
                    sonicWriteShort(sonic, frame, frame.size)
                } catch (_: UnsatisfiedLinkError) {
                    // This flag makes selectSpeedAndMaybeDrop return 1 for the rest of the
                    // session. The current frame still plays, unstretched.
                    timeStretchBroken = true
                    audioTrack?.write(frame, 0, frame.size)
                    continue
                }
                // Room for 3840 shorts, read in chunks of at most 1920. The loop drains until
                // nothing is ready.
                val out = ShortArray(FRAME_SIZE * 4)
                while (true) {
                    val read = sonicReadShort(sonic, out, FRAME_SIZE * 2)
                    if (read <= 0) break
                    audioTrack?.write(out, 0, read)
                }
            }
        } catch (e: CancellationException) {
            // Normal cancellation on stop(); skip log spam.
        } catch (e: Exception) {
            if (isRunning.get()) DebugLog.add(TAG, "playback loop error: ${e.message}")
        } finally {
            // This runs on cancellation as well, so the stream is released on every exit path.
            try { sonicStream?.let(::destroySonicStream) } catch (_: Exception) {}
            sonicStream = null
        }
    }

    /** Time-stretch stream (pure-Java Sonic, 48 kHz mono); created on first use in [playbackLoop]. */
    private var sonicStream: Sonic? = null

    private fun ensureSonicStreamSafe(): Sonic? = sonicStream ?: try {
        Sonic(SAMPLE_RATE, 1).also { sonicStream = it }
    } catch (e: Exception) {
        DebugLog.add(TAG, "sonic init failed: ${e.message}")
        null
    }

    private fun sonicSetSpeed(stream: Sonic, speed: Float) { stream.speed = speed }

    private fun sonicWriteShort(stream: Sonic, samples: ShortArray, count: Int) = stream.writeShortToStream(samples, count)

    private fun sonicReadShort(stream: Sonic, out: ShortArray, maxSamples: Int): Int = stream.readShortFromStream(out, maxSamples)

    /** Нативных ресурсов у Java-версии нет: поток просто отпускается. */
    private fun destroySonicStream(stream: Sonic) {}

    /**
     * Every [TIER_POLICY_INTERVAL_MS], re-read the bitrate controller's current
     * tier and apply it to the encoder when it flips.
     */
    internal suspend fun tierPolicyLoop() = withContext(Dispatchers.IO) {
        // lastTier is local, so each new loop applies the first tier it sees, even if the encoder
        // already has it.
        var lastTier: Tier? = null
        try {
            while (isActive && isRunning.get()) {
                val tier = adaptive?.currentTier()
                if (tier != null && tier != lastTier) {
                    applyTierIfChanged(tier)
                    lastTier = tier
                }
                delay(TIER_POLICY_INTERVAL_MS)
            }
        } catch (e: CancellationException) {
            // Normal cancellation on stop().
        } catch (e: Exception) {
            DebugLog.add(TAG, "tierPolicyLoop exit: ${e.message}")
        }
    }

    // ------------------------------------------------------------------
    // Unexpected disconnect handler → reconnect state machine.
    // ------------------------------------------------------------------

    /**
     * Called by [DataPlaneClient.onDisconnected] when the stream dies without an
     * explicit [stop] call. Launches a reconnect coroutine that tries to resume the
     * call with exponential backoff (1s, 2s, 4s) before giving up.
     *
     * If [stop] was already called (isRunning == false), this is a no-op — the drop
     * is the expected shutdown path.
     */
    private fun handleUnexpectedDisconnect() {
        if (!isRunning.get()) {
            DebugLog.add(TAG, "drop ignored: audio manager already stopped")
            return
        }
        // Coalesce overlapping drops.
        val existing = reconnectJob
        // A drop reported while a reconnect is already active is ignored.
        if (existing != null && existing.isActive) {
            DebugLog.add(TAG, "drop: reconnect job already running, ignoring duplicate")
            return
        }
        _reconnectStatus.value = ReconnectStatus.Reconnecting
        val callId = currentCallId
        val host = currentHost
        // Without saved call metadata there is nothing to resume, so the call is reported Lost at
        // once.
        if (callId == null || host == null) {
            DebugLog.add(TAG, "drop: no callId/host saved, cannot reconnect — giving up")
            _reconnectStatus.value = ReconnectStatus.Lost
            try { onReconnectGiveUp?.invoke() } catch (_: Exception) {}
            return
        }
        // Three attempts; on success back to Connected, otherwise Lost and
        // onReconnectGiveUp so the VM can end the call.
        reconnectJob = scope.launch {
            // The loop waits 1, 2 and 4 s before attempts 1 to 3, so the give-up comes about 7 s
            // after the drop, plus the time the attempts take.
            val backoffsSec = listOf(1L, 2L, 4L)
            for ((idx, secs) in backoffsSec.withIndex()) {
                val attempt = idx + 1
                DebugLog.add(TAG, "reconnect attempt $attempt in ${secs}s")
                delay(secs * 1000)
                // This is checked after each wait, so a stop() that lands during the wait ends the
                // loop without another attempt.
                if (!isRunning.get()) {
                    DebugLog.add(TAG, "reconnect: stop() was called, aborting")
                    return@launch
                }
                try {
                    val resumed = tryResumeOnce(callId, host)
                    if (resumed) {
                        DebugLog.add(TAG, "reconnect success after $attempt attempts")
                        _reconnectStatus.value = ReconnectStatus.Connected
                        return@launch
                    }
                } catch (e: Exception) {
                    DebugLog.add(TAG, "reconnect attempt $attempt failed: ${e.message}")
                }
            }
            // All 3 attempts failed — give up, notify UI to end the call.
            DebugLog.add(TAG, "reconnect: 3 attempts failed — giving up")
            _reconnectStatus.value = ReconnectStatus.Lost
            try { onReconnectGiveUp?.invoke() } catch (_: Exception) {}
        }
    }

    /**
     * One reconnect attempt. Requests a fresh data-plane token for [callId], then
     * calls [DataPlaneClient.reconnect] with the kept codec + callId + the highest
     * received sequence number.
     *
     * Returns `true` on success; `false` if any step fails (caller decides retry).
     */
    internal suspend fun tryResumeOnce(callId: String, host: String): Boolean {
        val resp: JsonObject = try {
            withContext(Dispatchers.IO) { requestCallReconnect(callId) }
        } catch (e: Exception) {
            DebugLog.add(TAG, "requestCallReconnect failed: ${e.message}")
            return false
        }

        val newToken = resp["data_token"]?.jsonPrimitive?.contentOrNull
        // 9096 is used when the response carries no port.
        val newPort = resp["data_plane_port"]?.jsonPrimitive?.intOrNull ?: 9096
        if (newToken == null) {
            DebugLog.add(TAG, "requestCallReconnect: no data_token in response")
            return false
        }

        val dp = dataPlane ?: run {
            DebugLog.add(TAG, "tryResumeOnce: dataPlane is null, cannot reconnect")
            return false
        }

        return try {
            // Codec must match the one locked in startInternal() — resume must not
            // change wire format mid-session. Re-apply before the handshake.
            dp.callCodec = activeCodec
            dp.reconnect(
                host = host,
                port = newPort,
                callId = callId,
                token = newToken,
                lastReceivedSeq = lastReceivedSeq.get(),
            )
            true
        } catch (e: Exception) {
            DebugLog.add(TAG, "dp.reconnect failed: ${e.message}")
            false
        }
    }

    private suspend fun requestCallReconnect(callId: String): JsonObject = coroutineScope(tryResumeOnceResp(callId))

    // ------------------------------------------------------------------
    // Lifecycle — stop / mute / device switching
    // ------------------------------------------------------------------

    fun stop() {
        // isRunning is cleared first so that the disconnect raised by dataPlane.disconnect() below
        // reaches handleUnexpectedDisconnect as a no-op instead of starting a reconnect. A second
        // stop() returns here.
        if (!isRunning.getAndSet(false)) return
        captureJob?.cancel()
        diagJob?.cancel()
        adaptiveJob?.cancel()
        // Unregister the NetworkCallback so the closure (and the captured
        // call state) isn't kept alive by the ConnectivityManager.
        try {
            CalneriaApp.appContext?.let { ctx ->
                NetworkType.unregisterCallback(ctx, networkCallback)
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "metered unregister threw: ${e.message}")
        }
        networkCallback = null
        meteredEnforce = false
        _meteredState.value = MeteredState.NotMetered
        adaptiveJob = null
        adaptive = null
        playbackJob?.cancel()
        playbackJob = null
        tierPolicyJob?.cancel()
        tierPolicyJob = null
        stretchDetectorJob?.cancel()
        stretchDetectorJob = null
        // Drain jitter queue so a stale frame from the previous call can't
        // bleed into the next call's first audio tick.
        synchronized(jitterLock) { jitterQueue.clear() }
        currentSpeed = 1f
        fadeInSamplesRemaining = 0
        reconnectJob?.cancel()
        reconnectJob = null
        // Do NOT reset to Connected if we're leaving while Lost — UI needs to see
        // the terminal state.
        if (_reconnectStatus.value != ReconnectStatus.Lost) {
            _reconnectStatus.value = ReconnectStatus.Connected
        }
        currentCallId = null
        currentHost = null
        // Reset to -1 so the first frame of the next call raises it.
        lastReceivedSeq.set(-1)
        dataPlane?.disconnect()
        try { echoCanceler?.release() } catch (_: Exception) {}
        try { noiseSuppressor?.release() } catch (_: Exception) {}
        try { gainControl?.release() } catch (_: Exception) {}
        echoCanceler = null
        noiseSuppressor = null
        gainControl = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        try { audioTrack?.stop() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        try {
            (CalneriaApp.appContext
                ?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                ?.apply { isSpeakerphoneOn = false; mode = AudioManager.MODE_NORMAL }
        } catch (_: Exception) {}
        audioRecord = null
        audioTrack = null
        dataPlane = null
        opusEncoder = null
        opusDecoder = null
        // Drop codec state on stop so the next start resolves it afresh.
        activeCodec = CallCodec.Opus
        _codecState.value = CallCodec.Opus
        DebugLog.add(TAG, "Audio stopped (codec state released)")
    }

    /** Returns the new mute state (true = muted). */
    fun toggleMute(): Boolean {
        // Only captureLoop reads isMuted; playback keeps running while muted.
        val next = !isMuted.get()
        isMuted.set(next)
        return next
    }

    /**
     * Force speaker on/off. No-op when the app context or AudioManager is
     * unavailable.
     */
    fun setSpeaker(enabled: Boolean) {
        val am = (CalneriaApp.appContext
            ?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return
        try {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // preferSpeaker is not changed here, so the route set at the next start again follows
            // preferSpeaker and the audioOutput setting.
            am.isSpeakerphoneOn = enabled
            DebugLog.add(TAG, "Speaker ${if (enabled) "ON" else "OFF"}")
        } catch (e: Exception) { DebugLog.add(TAG, "setSpeaker failed: ${e.message}") }
    }
}
