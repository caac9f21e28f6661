package ru.calneria.app.ui.calls

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.util.Size
import android.view.Surface

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

import ru.calneria.app.transport.DataPlaneClient
import ru.calneria.app.transport.FallbackMode
import ru.calneria.app.ui.settings.CallSettings
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceCapabilities

/**
 * Owns: CameraX preview binding to a caller-provided PreviewView, MediaCodec AVC
 * encoder fed from ImageAnalysis frames (YUV_420_888), AVC decoder rendering to a
 * caller-provided remote Surface, and hand-off of payloads through DataPlaneClient.
 *
 * Outgoing video header:
 *   byte 0    : quality level
 *   byte 1    : flags (bit0=keyframe)
 *   byte 2    : rotation 0..3 (*90 degrees)
 *   bytes 3..6: wall-clock ms of sender (uint32 BE)
 *   rest      : Annex-B AVC bitstream (SPS/PPS re-sent at every keyframe).
 */
class VideoCallManager {

    companion object {
        private const val TAG = "VIDEO"
        private const val MIME = "video/avc"
        private const val KEYFRAME_INTERVAL_SEC = 2 // keyframe every 2 s

        /** Round down to a multiple of 16 (hardware encoder requirement on most SoCs). */
        private fun alignDown16(v: Int): Int = v / 16 * 16

        /** Maps a resolution label to 16-aligned encoder dimensions. */
        private fun resolutionToSize(res: String): Pair<Int, Int> = when (res) {
            "360p" -> 640 to 368
            "480p" -> 640 to 480
            "720p" -> 1280 to 720
            "1080p" -> 1920 to 1088
            else -> 1280 to 720
        }
    }

    fun lastVideoSeq(): Int = lastVideoSeq

    fun onKeyframeRequestFromPeer() {
        DebugLog.add(TAG, "0x09 keyframe request from peer \u2014 forcing IDR")
        requestKeyframeFromEncoder()
    }

    var onRemoteSize: ((Int, Int) -> Unit)? = null
    var onRemoteFrame: (() -> Unit)? = null

    private val running = AtomicBoolean(false)
    /**
     * SupervisorJob keeps a failing drain coroutine from cancelling the other drain coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private var currentQuality: VideoQuality = VideoQuality.MEDIUM
    private var userPinnedQuality: VideoQuality? = null // null = AUTO
    @Volatile private var lensFront = true

    // Serial executor for CameraX analyzer callbacks
    private var analysisExecutor = Executors.newSingleThreadExecutor()

    private var cameraProvider: ProcessCameraProvider? = null

    /** What the camera was last bound with, so a quality or peer cap change can bind it again at its size. */
    private var boundCamera: Triple<Context, LifecycleOwner, PreviewView>? = null

    /**
     * Set while video is paused for the voice-only fallback; the analyzer
     * callback drops camera frames while it's true.
     */
    @Volatile
    private var encoderSuspended = false

    private var encoderOutputJob: Job? = null
    @Volatile private var encoderWidth = 0
    @Volatile private var encoderHeight = 0

    /**
     * Upper bound for the encoder fps, applied when the encoder is re-created.
     * null = no cap.
     */
    @Volatile
    private var forcedFpsMax: Int? = null

    private var decoder: MediaCodec? = null
    private var remoteSurfaceRef: Surface? = null
    @Volatile private var decoderRotation: Int = 0

    private var dp: DataPlaneClient? = null

    /** Peer's advertised max bitrate/resolution/fps. */
    @Volatile private var peerCapBitrateBps: Int? = null
    @Volatile private var peerCapWidth: Int? = null
    @Volatile private var peerCapHeight: Int? = null
    @Volatile private var peerCapFps: Int? = null
    @Volatile private var forceEnumOnNextEncode = false
    private var lastKeyframeRequestMs = 0L

    /**
     * This is written on the analyzer thread and read on the encoder drain coroutine, so it is
     * volatile.
     */
    @Volatile private var currentRotationQuarter: Int = 0 // 0..3, *90 degrees

    // Last known SPS+PPS bytes from encoder output. Re-sent before every IDR frame.
    private var spsPps: ByteArray? = null

    // Counters used to throttle debug logging
    private val sentCount = AtomicLong(0)
    private val decodedInCount = AtomicLong(0)
    private val cameraFrameCount = AtomicLong(0)

    /** Forward-direction adaptive policy (sending side). */
    @Volatile private var videoAdaptive: VideoAdaptive? = null

    // Call settings consumed when starting the encoder.
    @Volatile private var settings: CallSettings? = null

    fun setVideoAdaptive(va: VideoAdaptive?) {
        videoAdaptive = va
    }

    fun videoAdaptive(): VideoAdaptive? = videoAdaptive

    fun applyVideoTier(tier: VideoTier) {
        DebugLog.add(TAG, "applyVideoTier $tier (${tier.bps} bps)")
        when (tier) {
            // OFF suspends capture and encoding. Other tiers change the bitrate on the live
            // encoder without a restart, do nothing if no encoder exists, and bypass the peer
            // bitrate cap.
            VideoTier.OFF -> stopEncoderAndPreview()
            else -> try {
                val b = Bundle()
                b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, tier.bps)
                encoder?.setParameters(b)
                requestKeyframeFromEncoder()
            } catch (e: Exception) {
                DebugLog.add(TAG, "applyVideoTier setParameters failed: ${e.message}")
            }
        }
    }

    fun start(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        remoteSurface: Surface,
        dataPlane: DataPlaneClient,
        startQuality: VideoQuality = VideoQuality.MEDIUM,
        callSettings: CallSettings? = null,
    ) {
        // getAndSet makes a second start a no-op until stop() runs.
        if (running.getAndSet(true)) {
            DebugLog.add(TAG, "already running, ignoring start")
            return
        }
        if (analysisExecutor.isShutdown) analysisExecutor = Executors.newSingleThreadExecutor()
        settings = callSettings
        // Start at MEDIUM unless overridden
        currentQuality = startQuality
        userPinnedQuality = null
        encoderSuspended = false

        // Fallback mode: pin the call quality to LOW.
        if (FallbackMode.callQualityPinned()) {
            currentQuality = VideoQuality.LOW
            userPinnedQuality = VideoQuality.LOW
            forceEnumOnNextEncode = true
            DebugLog.add(TAG, "fallback-mode: video call pinned to LOW")
        }

        dp = dataPlane

        // Apply callSettings parameters
        if (callSettings != null) {
            // Any value other than "back" selects the front camera, including an empty one.
            lensFront = callSettings.defaultCamera != "back"
            DebugLog.add(TAG, "start settings res=${callSettings.resolution} fps=${callSettings.fps} " +
                "bitrate=${callSettings.actualBitrateBps/1000}kbps profile=${callSettings.codecProfile} " +
                "cap=${callSettings.bitrateCap} autoAdapt=${callSettings.autoAdapt} defaultCamera=${callSettings.defaultCamera}")
        }

        DebugLog.add(TAG, "start quality=${startQuality.name}")

        try {
            // 1. Decoder first, so by the time the first video packet arrives it's ready
            remoteSurfaceRef = remoteSurface
            // The decoder starts with rotation 0 and is re-created when a payload carries a
            // different rotation.
            startDecoder(remoteSurface, 0)
            // 2. Wire data plane → decoder
            dataPlane.onVideoFrame = { p -> onVideoPayload(p) }

            // 3. Bind CameraX → feeds encoder
            bindCamera(context, lifecycleOwner, previewView)
        } catch (e: Exception) {
            DebugLog.add(TAG, "start failed: ${e.javaClass.simpleName}: ${e.message}")
            // running is still true here, so stop() proceeds and releases whatever was created
            // before the failure.
            stop()
        }
    }

    fun stop() {
        if (!running.getAndSet(false)) return
        DebugLog.add(TAG, "stop")
        // The data-plane callback is detached first so that no payload is fed into a decoder that
        // is being released.
        try { dp?.onVideoFrame = null } catch (_: Exception) {}
        try { cameraProvider?.unbindAll() } catch (_: Exception) {}
        cameraProvider = null
        boundCamera = null
        analysisExecutor.shutdown()
        encoderOutputJob?.cancel()
        encoderOutputJob = null
        try { encoder?.stop() } catch (_: Exception) {}
        try { encoder?.release() } catch (_: Exception) {}
        encoder = null
        try { decoder?.stop() } catch (_: Exception) {}
        try { decoder?.release() } catch (_: Exception) {}
        decoder = null
        dp = null
    }

    // ---------- Quality / auto ----------

    /**
     * @param pinByUser true = the user picked this quality explicitly → it becomes
     *   a sticky pin. false = automatic change → only applied while nothing
     *   is pinned.
     */
    fun setQuality(q: VideoQuality, pinByUser: Boolean) {
        if (!running.get()) return
        if (pinByUser) {
            // User explicitly chose this quality → record as pin.
            userPinnedQuality = q
        } else {
            // Automatic change. If the user has pinned something explicitly,
            // respect the pin and ignore the automatic suggestion.
            if (userPinnedQuality != null) return
        }
        // A user pin is already recorded at this point even when the quality is unchanged and no
        // restart follows.
        if (q == currentQuality) return
        DebugLog.add(TAG, "setQuality ${currentQuality.name} -> ${q.name} (pinned=$pinByUser)")
        currentQuality = q
        forceEnumOnNextEncode = true
        // Restart encoder at new quality (safe even if resolution same — bitrate/fps change)
        try { encoder?.stop() } catch (_: Exception) {}
        try { encoder?.release() } catch (_: Exception) {}
        encoder = null
        // Zeroed dimensions make onCameraFrame treat the next frame as a first frame.
        encoderWidth = 0; encoderHeight = 0
        encoderOutputJob?.cancel()
        // The frame size comes from the camera, so it is bound again at the new quality's size.
        if (!encoderSuspended) boundCamera?.let { (c, o, v) -> bindCamera(c, o, v) }
        // restart encoder when next frame arrives from camera (onCameraFrame will re-create)
    }

    /** Clears the user's quality pin. */
    fun setAuto() {
        userPinnedQuality = null
    }

    /** Clamps the sending side to the peer's advertised maximums. */
    fun applyPeerCap(maxBitrateBps: Long, maxResolution: String?, maxFps: Int) {
        // Out-of-range values leave the previous cap in place. An empty resolution keeps the old
        // dimensions, and unknown labels map to 1280x720.
        if (maxBitrateBps in 1..Int.MAX_VALUE.toLong()) peerCapBitrateBps = maxBitrateBps.toInt()
        if (!maxResolution.isNullOrEmpty()) {
            val (w, h) = resolutionToSize(maxResolution)
            peerCapWidth = w; peerCapHeight = h
        }
        // Values outside 1..120 leave the previous fps cap unchanged.
        if (maxFps in 1..120) peerCapFps = maxFps
        DebugLog.add(TAG, "applyPeerCap bitrate=$peerCapBitrateBps res=${peerCapWidth}x${peerCapHeight} fps=$peerCapFps")
        // Force encoder restart at next frame so SPS reflects the cap
        if (running.get()) {
            // Teardown happens only if an encoder exists. Without one, the caps apply when the
            // next encoder is created.
            encoder?.let {
                try { it.stop() } catch (_: Exception) {}
                try { it.release() } catch (_: Exception) {}
                encoder = null
                encoderWidth = 0; encoderHeight = 0
                encoderOutputJob?.cancel()
            }
            // A resolution cap takes effect through the camera, which sets the frame size.
            if (!maxResolution.isNullOrEmpty() && !encoderSuspended) boundCamera?.let { (c, o, v) -> bindCamera(c, o, v) }
        }
    }

    fun stopEncoderAndPreview() {
        if (!running.get()) return
        DebugLog.add(TAG, "stopEncoderAndPreview (voice-only fallback)")
        // The flag is set before the encoder is torn down so that frames still in the analyzer are
        // dropped. Otherwise the next frame would see encoder == null and start a new one.
        encoderSuspended = true
        try { cameraProvider?.unbindAll() } catch (_: Exception) {}
        encoderOutputJob?.cancel()
        try { encoder?.stop() } catch (_: Exception) {}
        try { encoder?.release() } catch (_: Exception) {}
        encoder = null
        encoderWidth = 0; encoderHeight = 0
    }

    fun resumeEncoderAndPreview(context: Context, lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        if (!running.get()) return
        // This is a no-op unless stopEncoderAndPreview suspended the encoder first.
        if (!encoderSuspended) return
        DebugLog.add(TAG, "resumeEncoderAndPreview (bandwidth recovered)")
        encoderSuspended = false
        // Drop the forced fps cap on recovery.
        forcedFpsMax = null
        try {
            bindCamera(context, lifecycleOwner, previewView)
        } catch (e: Exception) {
            DebugLog.add(TAG, "resume bindCamera failed: ${e.message}")
        }
        // The encoder is re-created lazily when the next camera frame arrives.
    }

    fun isEncoderSuspended(): Boolean = encoderSuspended

    /**
     * Caps the encoder fps. Forces a full encoder restart on the next camera
     * frame so the new fps gets baked into the MediaFormat.
     *
     * Pass null to clear the cap.
     */
    fun setForcedFps(fps: Int?) {
        // The cap is stored even when not running, and it applies at the next encoder creation.
        forcedFpsMax = fps
        DebugLog.add(TAG, "setForcedFps=$fps")
        if (running.get()) {
            // Same teardown that setQuality uses; the next frame will rebuild.
            encoder?.let {
                try { it.stop() } catch (_: Exception) {}
                try { it.release() } catch (_: Exception) {}
                encoder = null
                encoderWidth = 0; encoderHeight = 0
                encoderOutputJob?.cancel()
            }
        }
    }

    /** Clears the forced fps cap and any quality pin. */
    fun clearBandwidthOverrides() {
        // No restart happens here, so the cleared overrides take effect at the next encoder
        // creation.
        forcedFpsMax = null
        userPinnedQuality = null
        DebugLog.add(TAG, "clearBandwidthOverrides (forced fps/pin cleared)")
    }

    fun isUserPinned(): Boolean = userPinnedQuality != null
    fun currentQuality(): VideoQuality = currentQuality
    fun switchCamera(context: Context, lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        if (!running.get()) return
        // The lens is toggled before bindCamera because bindCamera reads lensFront to choose the
        // camera.
        lensFront = !lensFront
        try {
            cameraProvider?.unbindAll()
            bindCamera(context, lifecycleOwner, previewView)
        } catch (e: Exception) {
            DebugLog.add(TAG, "switchCamera failed: ${e.message}")
        }
    }

    /** Asks the encoder for a new IDR frame. */
    fun requestKeyframeFromEncoder() {
        // Rate-limited to once per 500 ms.
        val now = System.currentTimeMillis()
        // The wall clock is used, and requests within 500 ms of the last accepted one are dropped,
        // not deferred. This limit is shared by peer requests, applyVideoTier and any other
        // caller.
        if (now - lastKeyframeRequestMs < 500L) return
        lastKeyframeRequestMs = now

        // Best-effort: MediaCodec honours PARAMETER_KEY_REQUEST_SYNC_FRAME on most devices.
        try {
            val b = Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            }
            encoder?.setParameters(b)
        } catch (_: Exception) { /* older encoders ignore */ }
    }

    // ---------- Encoder ----------

    @Volatile private var encoder: MediaCodec? = null

    private fun startEncoder(q: VideoQuality, actualW: Int, actualH: Int) {
        // Round down to 16-aligned dimensions, at least 16.
        val w = alignDown16(actualW).coerceAtLeast(16)
        val h = alignDown16(actualH).coerceAtLeast(16)
        val bitrate: Int
        val fps: Int
        val profileStr: String
        // forceEnumOnNextEncode is consumed by one creation only. That encoder takes bitrate, fps
        // and profile from the VideoQuality, while later re-creations, such as a resize, go back
        // to the call settings unless a quality is pinned.
        val useSettings = settings != null && !forceEnumOnNextEncode && userPinnedQuality == null
        forceEnumOnNextEncode = false
        if (settings != null && useSettings) {
            bitrate = settings!!.actualBitrateBps
            fps = settings!!.fps
            profileStr = settings!!.codecProfile
        } else {
            bitrate = q.bitrate
            fps = q.fps
            // Widths up to 640 use Baseline, for example 640x368. Anything wider uses Main.
            profileStr = if (w <= 640) "Baseline" else "Main"
        }

        // Clamp by the peer caps and the forced fps cap
        val capBr = peerCapBitrateBps
        // A cap applies only when it is positive and below the chosen value. For example, a
        // bitrate of 1_500_000 with a cap of 800_000 gives 800_000, while a cap of 2_000_000
        // leaves 1_500_000.
        val finalBr = if (capBr != null && capBr in 1 until bitrate) capBr else bitrate
        val capFps = peerCapFps
        val finalFps = if (capFps != null && capFps in 1 until fps) capFps else fps
        val capudpFps = forcedFpsMax
        // The forced cap is applied after the peer cap, so the lowest value wins. For example,
        // settings 30, peer 24 and forced 15 give 15, while forced 25 gives 24.
        val finalFps2 = if (capudpFps != null && capudpFps in 1 until finalFps) capudpFps else finalFps

        val mf = MediaFormat.createVideoFormat(MIME, w, h)
        mf.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
        )
        mf.setInteger(MediaFormat.KEY_BIT_RATE, finalBr)
        mf.setInteger(MediaFormat.KEY_FRAME_RATE, finalFps2)
        mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEYFRAME_INTERVAL_SEC)
        // Variable bitrate mode
        mf.setInteger(
            MediaFormat.KEY_BITRATE_MODE,
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
        )
        // Profile / level
        try {
            when (profileStr) {
                "Main" -> {
                    mf.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain)
                    mf.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                }
                else -> {
                    mf.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                    mf.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3)
                }
            }
        } catch (_: Throwable) { /* older APIs ignore */ }

        val enc = MediaCodec.createEncoderByType(MIME)
        enc.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        enc.start()
        encoder = enc
        if (!running.get()) {
            try { enc.stop() } catch (_: Exception) {}
            try { enc.release() } catch (_: Exception) {}
            encoder = null
            return
        }
        encoderWidth = w
        encoderHeight = h
        DebugLog.add(TAG, "encoder started ${w}x${h}@${finalFps2} ${finalBr/1000}kbps profile=$profileStr (from ${actualW}x${actualH})")

        encoderOutputJob = scope.launch {
            drainEncoderOutput(enc, q)
        }
    }

    private suspend fun drainEncoderOutput(enc: MediaCodec, q: VideoQuality) {
        val info = MediaCodec.BufferInfo()
        // Comparing by identity ends this loop as soon as the encoder field points at a different
        // codec. That way an old drain coroutine never outlives its encoder.
        while (running.get() && encoder === enc) {
            try {
                // The timeout is 10_000 microseconds, that is 10 ms.
                val outIdx = enc.dequeueOutputBuffer(info, 10_000)
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    yield()
                    continue
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Grab SPS/PPS from the new output format's csd-0/csd-1
                    val f = enc.outputFormat
                    val csd0 = f.getByteBuffer("csd-0")
                    val csd1 = f.getByteBuffer("csd-1")
                    if (csd0 != null && csd1 != null) {
                        val b0 = ByteArray(csd0.remaining()).also { csd0.get(it) }
                        val b1 = ByteArray(csd1.remaining()).also { csd1.get(it) }
                        spsPps = b0 + b1
                        DebugLog.add(TAG, "SPS/PPS captured total=${b0.size + b1.size}")
                    }
                    continue
                } else if (outIdx < 0) continue

                val ob = enc.getOutputBuffer(outIdx)
                if (ob != null && info.size > 0) {
                    val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (isConfig) {
                        // Raw codec config (SPS+PPS merged). Save and potentially re-send.
                        val cfg = ByteArray(info.size)
                        ob.position(info.offset)
                        ob.get(cfg, 0, info.size)
                        spsPps = cfg
                        DebugLog.add(TAG, "codec config size=${cfg.size}")
                    } else {
                        val nal = ByteArray(info.size)
                        ob.position(info.offset)
                        ob.limit(info.offset + info.size)
                        ob.get(nal)
                        // SPS/PPS is prepended to every keyframe so that a receiver can start
                        // decoding at any keyframe, for example after loss or a decoder restart.
                        val finalNal = if (isKey && spsPps != null) {
                            spsPps!! + nal
                        } else nal
                        sendVideoPayload(finalNal, isKey, q)
                    }
                }
                // Every dequeued index is released, including config and empty buffers. A buffer
                // that is not returned stays unavailable to the encoder.
                enc.releaseOutputBuffer(outIdx, false)
            } catch (e: Exception) {
                if (running.get()) DebugLog.add(TAG, "encoder drain err: ${e.message}")
                // Any exception ends the drain loop, and the loop is not restarted until a new
                // encoder is created.
                break
            }
        }
        DebugLog.add(TAG, "encoder drain ended")
    }

    private fun sendVideoPayload(nal: ByteArray, isKey: Boolean, q: VideoQuality) {
        val dp = this.dp ?: return
        // Header:
        //   [0]      quality level
        //   [1]      flags (bit0=keyframe)
        //   [2]      rotation 0..3 (*90deg)
        //   [3..6]   sendTsMs uint32 BE
        //   [7..]    Annex-B AVC bitstream
        val sendTsMs = (System.currentTimeMillis() and 0xFFFFFFFFL).toInt()
        val out = ByteArray(7 + nal.size)
        out[0] = q.level.toByte()
        out[1] = if (isKey) 0x01.toByte() else 0x00.toByte()
        out[2] = currentRotationQuarter.toByte()
        // Bytes 3 to 6 are big-endian, so 0x12345678 is written as 12 34 56 78.
        out[3] = ((sendTsMs ushr 24) and 0xFF).toByte()
        out[4] = ((sendTsMs ushr 16) and 0xFF).toByte()
        out[5] = ((sendTsMs ushr 8) and 0xFF).toByte()
        out[6] = (sendTsMs and 0xFF).toByte()
        // payload [7..]
        System.arraycopy(nal, 0, out, 7, nal.size)
        try {
            dp.sendVideo(out)
            val n = sentCount.incrementAndGet()
            // Only the first five sends and then every 60th are logged.
            if (n <= 5 || n % 60 == 0L) {
                DebugLog.add(TAG, "sendVideo #$n size=${out.size} kf=$isKey rot=${currentRotationQuarter * 90}")
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "sendVideo err: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // ---------- Decoder ----------

    private fun startDecoder(surface: Surface, rotation: Int) {
        // 1280x720 is only an initial hint. The real size arrives through
        // INFO_OUTPUT_FORMAT_CHANGED.
        val mf = MediaFormat.createVideoFormat(MIME, 1280, 720)
        if (rotation != 0) mf.setInteger(MediaFormat.KEY_ROTATION, rotation)
        val dec = MediaCodec.createDecoderByType(MIME)
        dec.configure(mf, surface, null, 0)
        dec.start()
        decoder = dec
        decoderRotation = rotation
        DebugLog.add(TAG, "decoder started rotation=$rotation")
        scope.launch {
            val info = MediaCodec.BufferInfo()
            // This loop ends the same way once reconfigureDecoderIfRotationChanged installs a new
            // decoder. It also ends if the decoder has been released under it, because the next
            // call throws and breaks the loop.
            while (running.get() && decoder === dec) {
                try {
                    val idx = dec.dequeueOutputBuffer(info, 10_000)
                    when {
                        idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val of = dec.outputFormat
                            // The dimensions are swapped for 90 and 270. For example, 1280x720 at
                            // 90 degrees is reported as 720x1280.
                            val w = of.getInteger(MediaFormat.KEY_WIDTH)
                            val h = of.getInteger(MediaFormat.KEY_HEIGHT)
                            // swap w/h when rotation is 90 or 270 so the view lays out correctly
                            val isRot90 = (decoderRotation == 90 || decoderRotation == 270)
                            val finalW = if (isRot90) h else w
                            val finalH = if (isRot90) w else h
                            DebugLog.add(TAG, "decoder output fmt ${w}x${h} rot=$decoderRotation → ${finalW}x${finalH}")
                            try { onRemoteSize?.invoke(finalW, finalH) } catch (_: Exception) {}
                        }
                        idx >= 0 -> {
                            dec.releaseOutputBuffer(idx, true)
                            try { onRemoteFrame?.invoke() } catch (_: Exception) {}
                        }
                        idx == MediaCodec.INFO_TRY_AGAIN_LATER -> yield()
                    }
                } catch (e: Exception) {
                    if (running.get()) DebugLog.add(TAG, "decoder drain err: ${e.javaClass.simpleName}: ${e.message}")
                    break
                }
            }
            DebugLog.add(TAG, "decoder drain ended")
        }
    }

    /** Re-creates the decoder when the peer's rotation changes. */
    private fun reconfigureDecoderIfRotationChanged(newRotationDeg: Int) {
        if (newRotationDeg == decoderRotation) return
        val surface = remoteSurfaceRef ?: return
        DebugLog.add(TAG, "decoder rotation $decoderRotation -> $newRotationDeg, reconfiguring")
        try { decoder?.stop() } catch (_: Exception) {}
        try { decoder?.release() } catch (_: Exception) {}
        decoder = null
        try {
            startDecoder(surface, newRotationDeg)
        } catch (e: Exception) {
            DebugLog.add(TAG, "decoder reconfigure err: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun onVideoPayload(payload: ByteArray) {
        if (!running.get()) return
        // Incoming payloads use an 11-byte prefix with a different layout from the 7-byte header
        // built in sendVideoPayload: bytes 0..3 hold a big-endian seq, byte 5 the keyframe flag,
        // byte 6 the rotation, and the bitstream starts at byte 11. Anything shorter than 11 bytes
        // is dropped before any state changes.
        if (payload.size < 11) return
        // parse prefix: [0..3] seq, [5] keyframe flag, [6] rotation 0..3, [11..] AVC bitstream
        val seq = ((payload[0].toInt() and 0xFF) shl 24) or
            ((payload[1].toInt() and 0xFF) shl 16) or
            ((payload[2].toInt() and 0xFF) shl 8) or
            (payload[3].toInt() and 0xFF)
        // Byte 5 counts as a keyframe only when it is exactly 1. Any other value, including 1 with
        // extra bits set, is treated as a delta frame.
        val isKey = payload[5].toInt() == 1
        // Only the low two bits of byte 6 are used, as quarter turns. For example 0x07 gives 3,
        // which becomes 270 degrees.
        val rotationDeg = ((payload[6].toInt() and 0xFF) and 0x03) * 90
        // The seq is recorded before the decoder lookup, so lastVideoSeq advances even when no
        // decoder exists or the frame is never queued.
        lastVideoSeq = seq
        val nal = payload.copyOfRange(11, payload.size)
        // This must run before the decoder is read below, because a reconfigure replaces the
        // decoder instance.
        if (rotationDeg != decoderRotation) reconfigureDecoderIfRotationChanged(rotationDeg)
        val dec = decoder ?: return
        try {
            // Waits up to 10 ms. If no input buffer is free, the payload is dropped.
            val inIdx = dec.dequeueInputBuffer(10_000)
            if (inIdx >= 0) {
                val ib = dec.getInputBuffer(inIdx) ?: return
                ib.clear()
                // An oversize frame is dropped whole rather than truncated.
                if (ib.capacity() < nal.size) {
                    DebugLog.add(TAG, "decoder in-buf too small: ${ib.capacity()} < ${nal.size}")
                    return
                }
                ib.put(nal)
                val flags2 = if (isKey) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                // The presentation time is taken from the local monotonic clock in microseconds.
                // The prefix in the payload is not used for timing.
                dec.queueInputBuffer(inIdx, 0, nal.size, System.nanoTime() / 1000, flags2)
                val n = decodedInCount.incrementAndGet()
                if (n <= 5 || n % 60 == 0L) {
                    DebugLog.add(TAG, "decoder queued #$n size=${nal.size} kf=$isKey rot=$rotationDeg")
                }
            } else {
                DebugLog.add(TAG, "decoder no input buffer available")
            }
        } catch (e: Exception) {
            if (running.get()) DebugLog.add(TAG, "decoder queue err: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // ---------- Camera ----------

    @Volatile private var lastVideoSeq = 0

    private fun bindCamera(context: Context, lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        boundCamera = Triple(context, lifecycleOwner, previewView)
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs later on the main thread, so bindCamera returns before binding
        // happens. Failures inside are only logged here and never reach the catch in start().
        future.addListener({
            try {
                val provider = future.get()
                cameraProvider = provider
                // Existing use cases are removed first so that re-binding during a switch or
                // resume replaces them instead of adding to them.
                provider.unbindAll()

                val q = currentQuality
                // Use the call settings' resolution unless a quality was pinned
                // or changed away from MEDIUM.
                val (maxW, maxH) = if (settings != null && userPinnedQuality == null && currentQuality == VideoQuality.MEDIUM) {
                    settings!!.videoWidth to settings!!.videoHeight
                } else {
                    q.width to q.height
                }

                // If the peer advertised lower dims than that, clamp them down.
                val peerW = peerCapWidth
                val peerH = peerCapHeight
                // Peer dimensions replace ours only when their area is smaller, and then both
                // width and height are taken from the peer. For example, 1280x720 with a peer cap
                // of 640x480 gives 307200 < 921600, so 640x480 is used.
                val (finalW, finalH) = if (peerW != null && peerH != null && peerW > 0 && peerH > 0
                    && peerW * peerH < maxW * maxH) {
                    peerW to peerH
                } else {
                    maxW to maxH
                }

                // Low-RAM devices: cap the preview at 480x360.
                val lowRam = DeviceCapabilities.isLowRamDevice(context)
                // Only the preview is reduced. The analysis stream, and with it the encoder, keeps
                // finalW x finalH.
                val previewW = if (lowRam) minOf(480, finalW) else finalW
                val previewH = if (lowRam) minOf(360, finalH) else finalH

                // Preview: fill the PreviewView
                val previewSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(previewW, previewH),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    ).build()
                val preview = Preview.Builder()
                    .setResolutionSelector(previewSelector)
                    .build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // Analysis: feed encoder
                val analysisSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(finalW, finalH),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    ).build()
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(analysisSelector)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .build()

                analysis.setAnalyzer(analysisExecutor) { image: ImageProxy ->
                    onCameraFrame(image)
                }

                val selector = if (lensFront) CameraSelector.DEFAULT_FRONT_CAMERA
                               else CameraSelector.DEFAULT_BACK_CAMERA

                provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
                DebugLog.add(TAG, "camera bound lens=${if (lensFront) "front" else "back"}")
            } catch (e: Exception) {
                DebugLog.add(TAG, "camera bind error: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun onCameraFrame(image: ImageProxy) {
        try {
            if (!running.get()) return
            if (image.format != ImageFormat.YUV_420_888) return
            // When the encoder is suspended, drop frames
            // to avoid burning CPU on an encoded stream nobody will decode.
            if (encoderSuspended) return

            val actualW = image.width
            val actualH = image.height
            val w = alignDown16(actualW).coerceAtLeast(16)
            val h = alignDown16(actualH).coerceAtLeast(16)
            // Carry sensor rotation so decoder can cancel it.
            val rotation = image.imageInfo.rotationDegrees
            // Example: a rotation of 270 gives 3, and 0 gives 0. The result is sent as byte 2 of
            // each outgoing payload.
            currentRotationQuarter = ((rotation % 360) / 90).coerceIn(0, 3)

            val q = currentQuality
            // (Re)create encoder if resolution changed or first frame
            var enc = encoder
            // This is the only place an encoder gets created. It runs on the first frame and after
            // setQuality, applyPeerCap or setForcedFps have nulled the encoder or zeroed the
            // dimensions. It also runs when the aligned frame size changes.
            if (enc == null || encoderWidth != w || encoderHeight != h) {
                if (enc != null) {
                    DebugLog.add(TAG, "resize encoder ${encoderWidth}x${encoderHeight} -> ${w}x${h} (raw ${actualW}x${actualH})")
                    try { enc.stop() } catch (_: Exception) {}
                    try { enc.release() } catch (_: Exception) {}
                    encoderOutputJob?.cancel()
                }
                startEncoder(q, w, h)
                enc = encoder
            }
            if (enc == null) return

            // Waits up to 5 ms. If no input buffer is free, the frame is dropped.
            val inIdx = enc.dequeueInputBuffer(5_000)
            if (inIdx < 0) return
            val inImage = enc.getInputImage(inIdx)
            // This is the I420 size, width times height times 1.5. For example, 1280x720 gives
            // 1_382_400 bytes.
            val frameBytes = w * h * 3 / 2
            val pts = System.nanoTime() / 1000 // us

            if (inImage != null) {
                // Fast path: copy straight across respecting row/pixel strides.
                copyImageProxyToImage(image, inImage, w, h)
                enc.queueInputBuffer(inIdx, 0, frameBytes, pts, 0)
            } else {
                // Fallback when no input Image is available: manual YUV420888 -> I420 copy.
                val inBuf = enc.getInputBuffer(inIdx) ?: return
                inBuf.clear()
                writeI420(image, inBuf, w, h)
                enc.queueInputBuffer(inIdx, 0, frameBytes, pts, 0)
            }
            val n = cameraFrameCount.incrementAndGet()
            if (n <= 5 || n % 60 == 0L) {
                DebugLog.add(TAG, "camera frame #$n ${w}x${h} rot=${rotation}° queued")
            }
        } catch (e: Exception) {
            if (running.get()) {
                val st = e.stackTrace.firstOrNull()?.toString() ?: ""
                DebugLog.add(TAG, "onCameraFrame err: ${e.javaClass.simpleName}: ${e.message} at $st")
            }
        } finally {
            // CameraX delivers no further analysis frames until this ImageProxy is closed, so it
            // is closed on every path, including early returns.
            try { image.close() } catch (_: Exception) {}
        }
    }

    /**
     * Stride-aware copy: source planes may have a padded rowStride > w and
     * pixelStride > 1 (interleaved chroma). We copy row-by-row / column-by-column
     * rather than reading the buffer linearly.
     */
    private fun copyImageProxyToImage(src: ImageProxy, dst: Image, w: Int, h: Int) {
        fun copyPlane(planeIdx: Int, rows: Int, cols: Int) {
            val sp = src.planes[planeIdx]
            val dp = dst.planes[planeIdx]
            val s = sp.buffer
            val d = dp.buffer
            val sRow = sp.rowStride
            val sPix = sp.pixelStride
            val dRow = dp.rowStride
            val dPix = dp.pixelStride
            // The bulk row copy is used only when both sides are tightly packed per pixel.
            // Otherwise bytes are copied one at a time using each side's strides.
            if (sPix == 1 && dPix == 1) {
                val rowBuf = ByteArray(cols)
                for (r in 0 until rows) {
                    // Each row is positioned by its own rowStride so that row padding is skipped
                    // on both sides.
                    s.position(r * sRow)
                    s.get(rowBuf, 0, cols)
                    d.position(r * dRow)
                    d.put(rowBuf, 0, cols)
                }
            } else {
                for (r in 0 until rows) {
                    val sOff = r * sRow
                    val dOff = r * dRow
                    for (c in 0 until cols) {
                        val v = s.get(sOff + c * sPix)
                        d.put(dOff + c * dPix, v)
                    }
                }
            }
        }
        copyPlane(0, h, w)          // Y
        // Chroma planes are half width and half height. w and h are multiples of 16, so the halves
        // are exact.
        copyPlane(1, h / 2, w / 2)  // U
        copyPlane(2, h / 2, w / 2)  // V
    }

    /** Fallback component-wise copy (used if encoder input is not an `Image`). */
    private fun writeI420(image: ImageProxy, dst: ByteBuffer, w: Int, h: Int) {
        // Y plane: tight copy honoring rowStride
        val yPlane = image.planes[0]
        val yBuf = yPlane.buffer
        val yRow = yPlane.rowStride
        val yPix = yPlane.pixelStride
        val yRowBuf = ByteArray(w)
        for (y in 0 until h) {
            val off = y * yRow
            yBuf.position(off)
            // The bulk read is used only when the row has no padding and no pixel gaps.
            if (yPix == 1 && yRow == w) {
                yBuf.get(yRowBuf, 0, w)
            } else {
                for (x in 0 until w) yRowBuf[x] = yBuf.get(off + x * yPix)
            }
            dst.put(yRowBuf)
        }
        // Chroma: U plane, then V plane, each 1/2 size. Writing order must be U then V (I420).
        val halfW = w / 2
        val halfH = h / 2
        val uPlane = image.planes[1]
        // I420 requires the U plane to be written before the V plane. Swapping these calls swaps
        // the colours.
        writeChroma(halfW, halfH, dst, uPlane)
        val vPlane = image.planes[2]
        writeChroma(halfW, halfH, dst, vPlane)
    }

    private fun writeChroma(w: Int, h: Int, dst: ByteBuffer, plane: ImageProxy.PlaneProxy) {
        val buf = plane.buffer
        val row = plane.rowStride
        val pix = plane.pixelStride
        val rowBuf = ByteArray(w)
        for (y in 0 until h) {
            val off = y * row
            for (x in 0 until w) rowBuf[x] = buf.get(off + x * pix)
            dst.put(rowBuf)
        }
    }
}
