package ru.calneria.app.ui.calls

import android.content.Context
import android.os.PowerManager
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.push.PushService
import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.service.PollingService
import ru.calneria.app.transport.CallCodec
import ru.calneria.app.transport.DataPlaneClient
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.settings.CallSettings
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceCapabilities
import ru.calneria.app.util.OemAutoStart

/** ViewModel managing call lifecycle for a single active call. */
class CallViewModel : ViewModel() {

    private val _callState = MutableStateFlow("idle") // idle, incoming, ringing, active, or a terminal status
    val callState: StateFlow<String> = _callState.asStateFlow()

    // Accept-RPC failure message for the UI; null when there is no error.
    private val _acceptError = MutableStateFlow<String?>(null)
    val acceptError: StateFlow<String?> = _acceptError.asStateFlow()

    private val _elapsedSeconds = MutableStateFlow(0)
    val elapsedSeconds: StateFlow<Int> = _elapsedSeconds.asStateFlow()

    // Guard against double data-plane connect (e.g. double-tap accept)
    private val isConnecting = AtomicBoolean(false)

    private val audioMgr: HttpCallAudioManager = HttpCallAudioManager().apply {

        onReconnectGiveUp = {
            DebugLog.add("CALL-VM", "[RESUME] give-up signal — ending call cid=${currentCallId?.take(8)}")
            // The id is read once so the null check and the hangup use the same value; without an
            // id the call is ended locally as connection_lost.
            val cid = currentCallId
            if (cid != null) {
                viewModelScope.launch { endCall(cid) }
            } else {
                onCallEnded("connection_lost")
            }
        }
        onServerControl = { severity, audioBitrateBps, videoBitrateBps ->
            onServerBackpressure(severity, audioBitrateBps, videoBitrateBps)
        }
    }
    val reconnectStatus: StateFlow<ReconnectStatus> = audioMgr.reconnectStatus
    val meteredState: StateFlow<MeteredState> = audioMgr.meteredState
    val codecState: StateFlow<CallCodec> = audioMgr.codecState

    @Volatile var isVideoCall: Boolean = false
        private set

    fun initCall(callId: String, isIncoming: Boolean, isVideo: Boolean = false) {
        // A repeat for the same id is ignored; a new id resets callEnded so onCallEnded can run
        // again for that call.
        if (currentCallId == callId) return
        currentCallId = callId
        callEnded = false
        isVideoCall = isVideo
        peerVoiceOnlyLocked = false
        _bandwidthState.value = BandwidthState.Normal
        // Video calls default to the speaker, voice calls to the earpiece.
        audioMgr.preferSpeaker = isVideo
        // Load persisted call settings; stays null when no app context is available.
        val ctx = CalneriaApp.appContext
        val s = ctx?.let { CallSettings.load(it) }
        callSettings = s
        if (s != null) {
            audioMgr.configure(s)
            // Video autoAdapt toggle from settings.
            _videoAuto.value = s.autoAdapt
            ru.calneria.app.util.DebugLog.add("CALL-VM", "settings loaded: voiceOnly=${s.voiceOnly} res=${s.resolution} fps=${s.fps} bitrate=${s.actualBitrateBps/1000}k autoCamera=${s.autoCamera} mirrorSelf=${s.mirrorSelf} autoAdapt=${s.autoAdapt}")
        }
        _callState.value = if (isIncoming) "incoming" else "ringing"
        _elapsedSeconds.value = 0

        // Audio feedback: outgoing flag set for outgoing calls
        try {
            // A ringtone failure is only logged so call setup continues.
            ctx?.let { CallRingtone.obtain(it).start(isOutgoing = !isIncoming) }
        } catch (e: Exception) {
            ru.calneria.app.util.DebugLog.add("CALL-VM", "ringtone start failed: ${e.message}")
        }

        startEventListener(callId)
        ru.calneria.app.util.DebugLog.add("CALL-VM", "initCall id=${callId.take(8)} incoming=$isIncoming video=$isVideo")
    }

    /** User explicitly chose to continue on a metered network. */
    fun liftMeteredOverride() {
        audioMgr.liftMeteredOverride()
        ru.calneria.app.util.DebugLog.add("CALL-VM", "metered override lifted by user")
    }

    fun setCallActive() {
        // Idempotent: may be reached more than once for the same call.
        if (_callState.value == "active") return
        _callState.value = "active"
        // Stop ringtone + cancel notification inline, not via a coroutine.
        try {
            val ctx = CalneriaApp.appContext
            ctx?.let {
                try { CallRingtone.obtain(it).stop() } catch (_: Exception) {}
                ru.calneria.app.service.NotificationHelper(it).cancelCallNotification()
            }
        } catch (_: Exception) {}
        // One-time battery-optimization exemption prompt on the first active call.
        // The flag is set regardless of the user's choice so the prompt is not repeated.
        // Guarded so any failure here can't break the call flow.
        try {
            val ctx = CalneriaApp.appContext
            if (ctx != null) {
                try {
                    val prefs = ctx.getSharedPreferences("calneria_call_settings", Context.MODE_PRIVATE)
                    if (!prefs.getBoolean("battery_exemption_prompted", false)) {
                        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
                        // A failing optimization check counts as already granted, so no prompt is
                        // shown, while a missing PowerManager counts as not granted and the prompt
                        // is attempted.
                        val alreadyGranted = pm != null &&
                            try { pm.isIgnoringBatteryOptimizations(ctx.packageName) } catch (_: Exception) { true }
                        if (!alreadyGranted) {
                            ru.calneria.app.util.DebugLog.add("CALL-VM", "first-call battery exemption prompt shown")
                            try { OemAutoStart.requestIgnoreBatteryOptimizations(ctx) } catch (e: Exception) {
                                ru.calneria.app.util.DebugLog.add("CALL-VM", "battery prompt threw: ${e.message}")
                            }
                        }
                        // The flag is written even when the prompt threw, so the prompt is
                        // attempted at most once per install; commit() writes synchronously before
                        // the call flow continues.
                        try { prefs.edit().putBoolean("battery_exemption_prompted", true).commit() } catch (_: Exception) {}
                    }
                } catch (e: Exception) {
                    ru.calneria.app.util.DebugLog.add("CALL-VM", "battery exemption check failed: ${e.message}")
                }
            }
        } catch (e: Exception) {
            ru.calneria.app.util.DebugLog.add("CALL-VM", "battery prompt outer guard caught: ${e.message}")
        }
        startTimer()

        // On low-RAM devices stop push and polling for the duration of the call
        // to free memory; onCallEnded() starts them again.
        try {
            CalneriaApp.appContext?.let { ctx ->
                if (DeviceCapabilities.isLowRamDevice(ctx)) {
                    try { PushService.stop(ctx) } catch (_: Exception) {}
                    try { ctx.stopService(android.content.Intent(ctx, PollingService::class.java)) }
                                        catch (_: Exception) {}
                    // Set only when services were actually stopped, so onCallEnded restarts them
                    // only in that case.
                    callPausedServices = true
                    DebugLog.add("CALL-VM", "low-RAM device: stopped push+polling for duration of call")
                }
            }
        } catch (e: Exception) {
            DebugLog.add("CALL-VM", "low-RAM service kill caught: ${e.message}")
        }
    }

    private var callPausedServices = false

    // Current call, used to ignore repeated initCall for the same id
    private var currentCallId: String? = null
    // Guard against re-entrant end-of-call handling.
    private var callEnded: Boolean = false

    // Per-call settings loaded at initCall; null until then, consumers must tolerate null.
    // @Volatile: read by callbacks on other threads.
    @Volatile var callSettings: ru.calneria.app.ui.settings.CallSettings? = null
        private set

    private val videoMgr: VideoCallManager? = VideoCallManager()

    private val _videoActive = kotlinx.coroutines.flow.MutableStateFlow(false)
    val videoActive: StateFlow<Boolean> = _videoActive.asStateFlow()

    private val _remoteVideoActive = kotlinx.coroutines.flow.MutableStateFlow(false)
    val remoteVideoActive: StateFlow<Boolean> = _remoteVideoActive.asStateFlow()

    /** True if at least one camera is on: local preview or remote inbound video. */
    val anyCameraOn: StateFlow<Boolean> =
        kotlinx.coroutines.flow.combine(_videoActive, _remoteVideoActive) { local, remote -> local || remote }
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, false)

    private val _videoQuality = kotlinx.coroutines.flow.MutableStateFlow(VideoQuality.MEDIUM)
    val videoQuality: StateFlow<VideoQuality> = _videoQuality.asStateFlow()

    // false = user-locked quality preset.
    // true  = adaptive loop drives quality.
    private val _videoAuto = kotlinx.coroutines.flow.MutableStateFlow(false)
    val videoAuto: StateFlow<Boolean> = _videoAuto.asStateFlow()

    // Remote video aspect ratio (width/height), updated from the remote decoder size.
    // Default 9:16 portrait until the first size is known.
    private val _remoteAspect = kotlinx.coroutines.flow.MutableStateFlow(9f / 16f)
    val remoteAspect: StateFlow<Float> = _remoteAspect.asStateFlow()

    // Bandwidth adaptation state — signal for UI banner.
    private val _bandwidthState = kotlinx.coroutines.flow.MutableStateFlow(BandwidthState.Normal)
    val bandwidthState: StateFlow<BandwidthState> = _bandwidthState.asStateFlow()

    // Brief "video is back" confirmation after recovery, clears after 3s.
    private val _bandwidthRecovered = kotlinx.coroutines.flow.MutableStateFlow(false)
    val bandwidthRecovered: StateFlow<Boolean> = _bandwidthRecovered.asStateFlow()

    private var recoveryHideJob: Job? = null

    // Stored for resuming encoder+preview when bandwidth recovers after suspension.
    private var videoContext: Context? = null
    private var videoLifecycleOwner: LifecycleOwner? = null
    private var videoPreviewView: PreviewView? = null

    private var stubSenderJob: Job? = null

    @Volatile private var videoAdaptiveJob: Job? = null
    @Volatile
    private var lastRemoteFrameMs: Long = 0L
    private var remoteVideoWatchdogJob: kotlinx.coroutines.Job? = null

    // 5s loop adapts video quality by DataPlaneClient.videoStatsSent() ratio.
    private var adaptiveJob: Job? = null

    // Current event-listener job, cancelled before a new one is started.
    private var eventJob: Job? = null

    private var dataPlaneClient: DataPlaneClient? = null

    // Once the peer is voice-only, video must not be turned back on during this call.
    @Volatile private var peerVoiceOnlyLocked: Boolean = false

    /**
     * Connects the data plane with a token and starts audio on the IO dispatcher.
     * Duplicate calls while a connect is in progress are ignored.
     */
    fun connectDataPlane(host: String, port: Int, callId: String, token: String, codec: CallCodec = CallCodec.Opus) {
        // The flag is cleared only when audio start fails or in onCallEnded, so a second connect
        // within the same call is ignored even after a successful start.
        if (!isConnecting.compareAndSet(false, true)) {
            DebugLog.add("CALL-VM", "[DP] already connecting, ignoring duplicate")
            return
        }
        // Start the foreground service before audio capture begins.
        val ctx = CalneriaApp.appContext
        if (ctx != null) {
            try {
                // A failure here is only logged; audio start still proceeds.
                CallForegroundService.start(ctx, "Звонок")
                DebugLog.add("CALL-VM", "[DP] foreground service started before mic capture")
            } catch (e: Exception) {
                DebugLog.add("CALL-VM", "[DP] fg service start failed: ${e.message}")
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                audioMgr.startWithToken(callId, host, port, token, codec)
                DebugLog.add("CALL-VM", "[DP] audio started with token codec=$codec")
            } catch (e: Exception) {
                DebugLog.add("CALL-VM", "[DP] audio start failed: ${e.message}")
                isConnecting.set(false)
            }
        }
    }

    /**
     * Handles a server backpressure control frame.
     *
     * @param severity 0=recover, 1=soft, 2=hard, 3=voice only.
     * @param audioBitrateBps server-recommended audio bitrate (bits/s).
     * @param videoBitrateBps server-recommended video bitrate (bits/s).
     */
    fun onServerBackpressure(severity: Int, audioBitrateBps: Int, videoBitrateBps: Int) {
        // Once the peer is locked voice-only, every server frame is ignored, including severity 0,
        // so recovery can never turn video back on for this call.
        if (peerVoiceOnlyLocked) return
        DebugLog.add("CALL-VM", "backpressure severity=$severity audio_bps=$audioBitrateBps video_bps=$videoBitrateBps")
        val va = videoMgr?.videoAdaptive()
        if (va != null) {
            // The server tier is applied on every frame, whatever the severity, before the
            // severity switch runs.
            va.serverTier = VideoTier.fromVideoBps(videoBitrateBps)
            va.evaluate(System.currentTimeMillis())?.let { tier ->
                videoMgr?.applyVideoTier(tier)
            }
        }
        val mgr = videoMgr
        when (severity) {
            0 -> {
                // The previous state is read before the reset so the "video is back" banner only
                // appears on a real transition out of a degraded state.
                val previous = _bandwidthState.value
                _bandwidthState.value = BandwidthState.Normal
                mgr?.clearBandwidthOverrides()
                if (mgr != null && mgr.isEncoderSuspended()) {
                    val ctx = videoContext
                    val owner = videoLifecycleOwner
                    val preview = videoPreviewView
                    // Resuming needs the refs cached by startVideo; if video was never started the
                    // encoder stays suspended.
                    if (ctx != null && owner != null && preview != null) {
                        mgr.resumeEncoderAndPreview(ctx, owner, preview)
                        _videoActive.value = true
                        startAdaptiveLoop()
                        mgr.videoAdaptive()?.let { startVideoAdaptiveLoop(it) }
                    }
                }
                // Recovery re-enables Auto from settings, or true when settings were never loaded,
                // which overrides a quality the user had locked.
                _videoAuto.value = callSettings?.autoAdapt ?: true
                if (previous != BandwidthState.Normal) {
                    _bandwidthRecovered.value = true
                    // A new recovery restarts the 3s window instead of letting an older job hide
                    // the banner early.
                    recoveryHideJob?.cancel()
                    recoveryHideJob = viewModelScope.launch {
                        delay(3000L)
                        _bandwidthRecovered.value = false
                    }
                }
            }
            1 -> {
                _bandwidthState.value = BandwidthState.Soft
                // pinByUser = false keeps a backpressure downgrade from replacing the user's preset,
                // which setVideoQuality stores with pinByUser = true.
                mgr?.setQuality(VideoQuality.LOW, pinByUser = false)
                _videoQuality.value = VideoQuality.LOW
            }
            2 -> {
                _bandwidthState.value = BandwidthState.Hard
                mgr?.setQuality(VideoQuality.LOW, pinByUser = false)
                _videoQuality.value = VideoQuality.LOW
                mgr?.setForcedFps(15)
            }
            3 -> {
                _bandwidthState.value = BandwidthState.VoiceOnly
                // Video comes back only through severity 0 or forceVideoBackOn, both of which
                // resume from the cached refs.
                mgr?.stopEncoderAndPreview()
                _videoActive.value = false
            }
            else -> DebugLog.add("CALL-VM", "unknown backpressure severity=$severity")
        }
    }

    /** User asked to turn video back on after a bandwidth back-off. */
    fun forceVideoBackOn() {
        if (peerVoiceOnlyLocked) return
        val mgr = videoMgr ?: return
        // Unlike severity 0, this leaves Auto unchanged and shows no recovery banner.
        _bandwidthState.value = BandwidthState.Normal
        mgr.clearBandwidthOverrides()
        if (mgr.isEncoderSuspended()) {
            val ctx = videoContext
            val owner = videoLifecycleOwner
            val preview = videoPreviewView
            if (ctx != null && owner != null && preview != null) {
                mgr.resumeEncoderAndPreview(ctx, owner, preview)
                _videoActive.value = true
                startAdaptiveLoop()
                mgr.videoAdaptive()?.let { startVideoAdaptiveLoop(it) }
            }
        }
        DebugLog.add("CALL-VM", "forceVideoBackOn by user")
    }

    /** Applies the peer's video limits from a call response; voice-only peers lock video off. */
    internal fun applyPeerFields(payload: JsonObject) {
        val peerPreset = payload["peer_preset"]?.jsonPrimitive?.contentOrNull
        val peerCapBps = payload["peer_bitrate_cap_bps"]?.jsonPrimitive?.longOrNull
        val peerResMax = payload["peer_resolution_max"]?.jsonPrimitive?.contentOrNull
        val peerFpsMax = payload["peer_fps_max"]?.jsonPrimitive?.intOrNull
        DebugLog.add("CALL-VM", "peer_* preset=$peerPreset bitrate=$peerCapBps res=$peerResMax fps=$peerFpsMax")
        val isPeerVoiceOnly = peerPreset == "voice_only"
        // A peer bitrate cap of exactly 0 is treated the same as the voice_only preset. Only
        // initCall for a new call id clears the lock, so it holds for the rest of this call.
        if (isPeerVoiceOnly || peerCapBps == 0L) {
            peerVoiceOnlyLocked = true
            _bandwidthState.value = BandwidthState.VoiceOnly
            videoMgr?.stopEncoderAndPreview()
            _videoActive.value = false
            return
        }
        // An absent cap is passed as -1 and an absent fps limit as 0.
        videoMgr?.applyPeerCap(peerCapBps ?: -1L, peerResMax, peerFpsMax ?: 0)
    }

    fun disconnectDataPlane() {
        stubSenderJob?.cancel()
        stubSenderJob = null
        audioMgr.stop()
    }

    /**
     * Toggle mute state. Returns the new muted state so the UI can update its
     * local state.
     */
    fun toggleMute(): Boolean = audioMgr.toggleMute()

    /** Switch audio routing between speaker and earpiece. */
    fun setSpeaker(enabled: Boolean) {
        audioMgr.setSpeaker(enabled)
    }

    /**
     * Start local camera encoding + preview and remote decoding over the
     * connected data plane. Blocked when the peer is voice-only or the data
     * plane is not connected yet.
     */
    fun startVideo(
        context: android.content.Context,
        lifecycleOwner: androidx.lifecycle.LifecycleOwner,
        previewView: androidx.camera.view.PreviewView,
        remoteSurface: android.view.Surface,
    ) {
        if (peerVoiceOnlyLocked) {
            DebugLog.add("CALL-VM", "[VIDEO] start blocked: peer is voice-only")
            _bandwidthState.value = BandwidthState.VoiceOnly
            return
        }
        val mgr = videoMgr ?: return
        // Video rides on the audio data plane, so audio must have connected first.
        val dp = audioMgr.dataPlane ?: run {
            DebugLog.add("CALL-VM", "[VIDEO] start blocked: DP not yet connected")
            return
        }
        // Cache refs for resuming encoder+preview after bandwidth recovery.
        videoContext = context
        videoLifecycleOwner = lifecycleOwner
        videoPreviewView = previewView
        // Surface remote decoder resolution so the renderer can match the stream aspect.
        mgr.onRemoteSize = { w, h ->
            if (w > 0 && h > 0) {
                _remoteAspect.value = w.toFloat() / h.toFloat()
                DebugLog.add("CALL-VM", "[VIDEO] remote aspect ${w}x${h} = ${_remoteAspect.value}")
            }
        }
        mgr.onRemoteFrame = {
            lastRemoteFrameMs = System.currentTimeMillis()
            // The flag is written only on the first frame after it was cleared; later frames only
            // refresh the timestamp.
            if (!_remoteVideoActive.value) {
                _remoteVideoActive.value = true
            }
        }
        // Start the remote-video watchdog so _remoteVideoActive clears if the peer stops sending.
        startRemoteVideoWatchdog()
        // Forward peer keyframe requests from the data plane to the encoder.
        dp.onKeyframeRequest = { mgr.onKeyframeRequestFromPeer() }
        // One VideoAdaptive instance shared by the encoder and the data plane's
        // send-duration samples.
        val va = VideoAdaptive()
        mgr.setVideoAdaptive(va)
        dp.onVideoSendDurationNanos = { durNanos ->
            va.recordSend(durNanos)
        }
        // Pass settings so VideoCallManager picks resolution/fps/bitrate.
        mgr.start(context, lifecycleOwner, previewView, remoteSurface, dp, _videoQuality.value, callSettings)
        _videoActive.value = true
        startAdaptiveLoop()
        startVideoAdaptiveLoop(va)
        DebugLog.add("CALL-VM", "[VIDEO] started q=${_videoQuality.value.name} settings=${callSettings?.resolution}@${callSettings?.fps}")
    }

    /** Stop encoder+preview (camera released). Does NOT stop audio. */
    fun stopVideo() {
        videoMgr?.stop()
        _videoActive.value = false
        // Both adaptive loops are cancelled here; the remote-video watchdog is cancelled
        // separately in onCallEnded and onCleared.
        adaptiveJob?.cancel()
        adaptiveJob = null
        videoAdaptiveJob?.cancel()
        videoAdaptiveJob = null
    }

    /**
     * (Re)starts the remote-video watchdog: every second, clears
     * _remoteVideoActive when no remote frame arrived within the timeout.
     */
    private fun startRemoteVideoWatchdog() {
        remoteVideoWatchdogJob?.cancel()
        remoteVideoWatchdogJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            while (true) {
                kotlinx.coroutines.delay(1000L)
                val now = System.currentTimeMillis()
                val last = lastRemoteFrameMs
                // With a 1s tick and a 4000 ms timeout, the flag clears between 4 and 5 seconds
                // after the last frame; a zero timestamp means no frame since the last reset.
                if (_remoteVideoActive.value && (last == 0L || now - last > REMOTE_VIDEO_TIMEOUT_MS)) {
                    _remoteVideoActive.value = false
                }
            }
        }
    }

    private fun startVideoAdaptiveLoop(va: VideoAdaptive) {
        videoAdaptiveJob?.cancel()
        videoAdaptiveJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            // The loop ends once video is off; it checks again after the delay so a stop during
            // the wait skips the evaluation.
            while (_videoActive.value) {
                kotlinx.coroutines.delay(1000L)
                if (!_videoActive.value) break
                // Local-poll tier goes to setLocalTier, then evaluate() decides the tier.
                val t = va.localTierFromSamples()
                va.localTier = t
                va.evaluate(System.currentTimeMillis())?.let { newTier ->
                    DebugLog.add("CALL-VM", "[VIDEO-ADAPTIVE] tier change to $newTier [local-poll]")
                    videoMgr?.applyVideoTier(newTier)
                    // An OFF tier turns video off, which also ends this loop and the 5s adaptive
                    // loop.
                    if (newTier == VideoTier.OFF) {
                        _bandwidthState.value = BandwidthState.VoiceOnly
                        _videoActive.value = false
                    }
                }
            }
        }
    }

    fun requestVideoOn() {
        // This only sets the flag; it starts no encoder or camera.
        if (!_videoActive.value) _videoActive.value = true
    }

    /** Set user-locked quality preset; disables Auto. */
    fun setVideoQuality(q: VideoQuality) {
        videoMgr?.setQuality(q, pinByUser = true)
        _videoQuality.value = q
        _videoAuto.value = false
    }

    /** Re-enable Auto loop. */
    fun setVideoAuto() {
        videoMgr?.setAuto()
        _videoAuto.value = true
    }

    fun switchCamera(
        context: android.content.Context,
        lifecycleOwner: androidx.lifecycle.LifecycleOwner,
        previewView: androidx.camera.view.PreviewView,
    ) {
        videoMgr?.switchCamera(context, lifecycleOwner, previewView)
    }

    /**
     * Auto-loop ticks every 5s; computes outgoing frame rate ratio
     * against `quality.fps`. ratio < 0.7 → step DOWN; ratio ≥ 0.95 on
     * accumulated ticks totalling 10s → step UP. Skips when videoAuto is false.
     */
    private fun startAdaptiveLoop() {
        adaptiveJob?.cancel()
        adaptiveJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            // The first delta is measured from the counter value when the loop starts.
            var lastSent = audioMgr.dataPlane?.videoStatsSent() ?: 0L
            var aboveTimer = 0 // accumulated seconds with ratio >= 0.95
            while (_videoActive.value) {
                kotlinx.coroutines.delay(5000)
                // While Auto is off the tick is skipped, but lastSent follows the counter so the
                // first tick after Auto returns measures only its own 5s.
                if (!_videoAuto.value) { lastSent = audioMgr.dataPlane?.videoStatsSent() ?: lastSent; continue }
                val dp = audioMgr.dataPlane ?: continue
                val sent = dp.videoStatsSent()
                val deltaSent = sent - lastSent
                lastSent = sent
                // For example, 75 frames sent over the tick gives 15 fps; against a target of 30
                // that is a ratio of 0.5, below 0.7, so quality steps down.
                val sentFps = deltaSent / 5.0 // frames per second over the 5s tick
                val targetFps = _videoQuality.value.fps
                // A zero target fps yields a ratio of 1.0, which never steps down and counts
                // toward stepping up.
                val ratio = if (targetFps > 0) sentFps / targetFps else 1.0
                when {
                    ratio < 0.7 -> {
                        // step down
                        val down = when (_videoQuality.value) {
                            VideoQuality.HIGH   -> VideoQuality.MEDIUM
                            VideoQuality.MEDIUM -> VideoQuality.LOW
                            VideoQuality.LOW    -> null // floor
                        }
                        if (down != null) {
                            _videoQuality.value = down
                            videoMgr?.setQuality(down, pinByUser = false)
                            ru.calneria.app.util.DebugLog.add("CALL-VM", "[VIDEO] adaptive DOWN to ${down.name} ratio=${"%.2f".format(ratio)}")
                            // The timer resets only on an actual step, so ticks between 0.7 and
                            // 0.95 neither count nor reset it and the two qualifying ticks need
                            // not be consecutive.
                            aboveTimer = 0
                        }
                    }
                    ratio >= 0.95 -> {
                        aboveTimer += 5
                        // Two qualifying 5s ticks reach 10, so an upgrade needs at least 10s of
                        // good ratio. At HIGH the timer keeps growing with no effect.
                        if (aboveTimer >= 10) {
                            val up = when (_videoQuality.value) {
                                VideoQuality.LOW    -> VideoQuality.MEDIUM
                                VideoQuality.MEDIUM -> VideoQuality.HIGH
                                VideoQuality.HIGH   -> null // ceiling
                            }
                            if (up != null) {
                                _videoQuality.value = up
                                videoMgr?.setQuality(up, pinByUser = false)
                                ru.calneria.app.util.DebugLog.add("CALL-VM", "[VIDEO] adaptive UP to ${up.name}")
                                aboveTimer = 0
                            }
                        }
                    }
                }
            }
        }
    }

    fun acceptCall(callId: String) {
        viewModelScope.launch {
            // Reset error state before the RPC so previous failures don't linger.
            _acceptError.value = null
            try {
                val resp = ApiEndpoints.acceptCall(callId)
                // Server may reject with {ok: false, error: ...}; don't go active then.
                val okField = resp.get("ok")?.jsonPrimitive?.contentOrNull
                // Only an explicit "false" rejects; a response without an ok field is treated as
                // accepted.
                if (okField != null && okField == "false") {
                    val err = resp.get("error")?.jsonPrimitive?.contentOrNull ?: "accept failed"
                    DebugLog.add("CALL-VM", "acceptCall rejected by server: $err")
                    _acceptError.value = err
                    return@launch
                }
                DebugLog.add("CALL-VM", "acceptCall OK, resp keys=${resp.keys}")
                // Order matters: the call goes active, then the peer limits (and any voice-only
                // lock) are applied before the data plane connects and video can start.
                setCallActive()
                applyPeerFields(resp)
                // The accept response carries the data-plane token directly.
                val dataToken = resp["data_token"]?.jsonPrimitive?.contentOrNull
                // Port 9096 is used when the response carries no data_plane_port.
                val dataPort = resp["data_plane_port"]?.jsonPrimitive?.intOrNull ?: 9096
                // Codec from the accept response; anything but raw_pcm (or missing) → Opus.
                val acceptCodec = if (resp["codec"]?.jsonPrimitive?.contentOrNull == "raw_pcm") CallCodec.RawPcm else CallCodec.Opus
                if (dataToken != null) {
                    DebugLog.add("CALL-VM", "[DP] callee token from accept: ${dataToken.take(8)} codec=$acceptCodec")
                    connectDataPlane(TransportManager.host, dataPort, callId, dataToken, codec = acceptCodec)
                } else {
                    DebugLog.add("CALL-VM", "[DP] no data_token in accept response!")
                }
            } catch (e: Exception) {
                DebugLog.add("CALL-VM", "acceptCall FAILED: ${e.message}")
                // Expose to UI so callee sees something happened.
                _acceptError.value = e.message ?: "accept failed"
            }
        }
    }

    fun rejectCall(callId: String) {
        viewModelScope.launch {
            endCallRemote(callId, EndCallReason.REJECT, this@CallViewModel)
        }
    }

    /** User-initiated hangup. */
    fun endCall(callId: String) {
        viewModelScope.launch {
            endCallRemote(callId, EndCallReason.USER_HANGUP, this@CallViewModel)
        }
    }

    /**
     * Single convergence point for every end-of-call path. Idempotent
     * — second invocation is a no-op via `callEnded` flag.
     */
    internal fun onCallEnded(status: String) {
        if (callEnded) return
        callEnded = true
        DebugLog.add("CALL-VM", "onCallEnded status=$status (deduped)")

        // UI transitions immediately.
        _callState.value = status

        // Allow a fresh data-plane connect for the next call.
        isConnecting.set(false)

        // Ringtone + notification, each guarded.
        val appCtx = CalneriaApp.appContext
        if (appCtx != null) {
            try { CallRingtone.obtain(appCtx).stop() } catch (_: Exception) {}
            try { ru.calneria.app.service.NotificationHelper(appCtx).cancelCallNotification() } catch (_: Exception) {}
        }

        // Video teardown before audio.
        stopVideo()
        remoteVideoWatchdogJob?.cancel()
        remoteVideoWatchdogJob = null
        _remoteVideoActive.value = false
        lastRemoteFrameMs = 0L
        // Audio teardown.
        disconnectDataPlane()

        // The elapsed counter keeps its last value for the UI; initCall resets it to 0.
        timerJob?.cancel()
        // Resume push+polling that setCallActive() stopped on low-RAM devices.
        if (callPausedServices) {
            val svcCtx = CalneriaApp.appContext
            if (svcCtx != null) {
                try { svcCtx.startService(android.content.Intent(svcCtx, ru.calneria.app.service.PollingService::class.java)) } catch (_: Exception) {}
                try { ru.calneria.app.push.PushService.startIfTopicSaved(svcCtx) } catch (_: Exception) {}
                DebugLog.add("CALL-VM", "resumed push+polling services after call")
            }
            // The flag is cleared even without a context, so services are not restarted by a later
            // call.
            callPausedServices = false
        }
    }

    private var timerJob: Job? = null

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                kotlinx.coroutines.delay(1000)
                _elapsedSeconds.value += 1
            }
        }
    }

    /** Stub sender on the IO dispatcher for the given data-plane client. */
    private fun startStubSender(client: DataPlaneClient) {
        stubSenderJob?.cancel()
        stubSenderJob = viewModelScope.launch(Dispatchers.IO) {
            runStubSender(client)
        }
    }

    private fun startEventListener(callId: String) {
        eventJob?.cancel()
        eventJob = viewModelScope.launch { listenForCallEvents(callId, this@CallViewModel) }
    }

    override fun onCleared() {
        DebugLog.add("CALL-VM", "onCleared")
        val appCtx = CalneriaApp.appContext
        if (appCtx != null) {
            try { CallRingtone.obtain(appCtx).stop() } catch (_: Exception) {}
        }
        AudioLoopbackManager.stop()
        stopVideo()
        disconnectDataPlane()
        eventJob?.cancel()
        timerJob?.cancel()
        recoveryHideJob?.cancel()
        remoteVideoWatchdogJob?.cancel()
        remoteVideoWatchdogJob = null
        // The cached context, lifecycle owner and preview are dropped so they are not held past
        // the ViewModel.
        videoContext = null
        videoLifecycleOwner = null
        videoPreviewView = null
        super.onCleared()
    }

    companion object {
        private const val REMOTE_VIDEO_TIMEOUT_MS = 4000L
    }
}
