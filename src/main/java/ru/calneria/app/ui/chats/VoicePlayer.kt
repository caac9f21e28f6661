package ru.calneria.app.ui.chats

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.ui.settings.MediaSettings
import ru.calneria.app.util.DebugLog

/**
 * VoicePlayer — centralized voice message playback.
 *
 * Uses MediaPlayer: the audio is downloaded to a local file in the cache dir
 * and played from there.
 *
 * Features:
 * - New track instantly stops previous
 * - Speed control: 0.5x, 1x, 1.5x, 2x
 * - Cancellable: stop button kills download + playback
 * - Audio focus: pauses on focus loss
 * - Seekable
 * - Earpiece/speaker route toggle that keeps the playback position
 */
object VoicePlayer {

    internal var player: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    internal var currentMessageId: String? = null
    private var progressJob: Job? = null
    private var loadJob: Job? = null
    private var currentUrl: String? = null

    // State emitted to UI
    internal val _playingMessageId = MutableStateFlow<String?>(null)
    val playingMessageId: StateFlow<String?> = _playingMessageId

    internal val _progress = MutableStateFlow(0f) // 0..1
    val progress: StateFlow<Float> = _progress

    internal val _currentMs = MutableStateFlow(0) // elapsed ms
    val currentMs: StateFlow<Int> = _currentMs

    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    internal val _route = MutableStateFlow("earpiece") // earpiece or speaker
    val route: StateFlow<String> = _route

    var speed: Float = 1.0f
        private set

    /**
     * Toggle earpiece ↔ speaker.
     *
     * A route change stops and replays the current message. To keep the user
     * at the same moment instead of jumping to 0:
     *  - capture current position + play/pause state
     *  - flip route setting
     *  - stop() — clears player, focus, and currentMessageId
     *  - play() re-downloads and starts at 0
     *  - seek to captured position once the new player is playing
     *  - if captured state was paused, pause immediately
     */
    fun toggleRoute(context: Context) {
        val newRoute = if (_route.value == "earpiece") "speaker" else "earpiece"
        _route.value = newRoute
        MediaSettings.setVoiceRoute(context, newRoute)
        if (currentMessageId != null) applyRoute(newRoute)

        // With nothing loaded, the toggle only persists the route. The audio mode is left alone
        // until the next play() applies it.
        val p = player ?: return
        val msgId = currentMessageId ?: return
        val url = currentUrl ?: return

        var capturedPos = 0
        var wasPlaying = false
        // These getters can throw in an illegal player state. The defaults of 0 and false then
        // skip the seek and the re-pause.
        try { capturedPos = p.currentPosition } catch (_: Exception) {}
        try { wasPlaying = p.isPlaying } catch (_: Exception) {}

        // Fire FULL stop() — resets all state. Then play() re-downloads + re-applies
        // the new route.
        stop()
        // stop() has just reset the audio mode and speakerphone, so play() must re-apply the
        // route. play() re-reads the route from MediaSettings, which is why it was saved above.
        play(context, msgId, url, null)

        // play() downloads and prepares asynchronously, so the player may not be
        // ready yet — wait for it, then seek. If not playing, pause once started.
        if (capturedPos > 0) {
            CoroutineScope(Dispatchers.Main).launch {
                // Wait up to ~1s for player to be ready
                var waited = 0
                // Polls every 50 ms for at most 20 rounds (about 1 s) until onPrepared has set
                // _isPlaying. If it never does, the seek on a null player is skipped.
                while (waited < 20 && (player == null || !_isPlaying.value)) {
                    kotlinx.coroutines.delay(50)
                    waited++
                }
                player?.seekTo(capturedPos)
                if (!wasPlaying) pause()
            }
        }
    }

    private fun applyRoute(route: String) {
        val am = audioManager ?: return
        if (route == "speaker") {
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = true
        } else {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
        }
    }

    /**
     * Play or replay a voice message.
     * Downloads to a cache file, then plays from the local file.
     *
     * @param context  Context used for settings, audio service and cache dir
     * @param messageId  Unique ID to track which message is playing
     * @param url  Remote URL for the audio file
     * @param authToken  Currently unused
     */
    fun play(context: Context, messageId: String, url: String, authToken: String?) {
        // Same message → toggle pause/resume
        if (currentMessageId == messageId && player != null) {
            if (player?.isPlaying == true) pause() else resume()
            return
        }

        // New message → stop everything first
        stop()

        currentMessageId = messageId
        currentUrl = url
        _playingMessageId.value = messageId
        _progress.value = 0f
        _currentMs.value = 0
        // Load persisted route so speaker/earpiece choice survives app restart
        _route.value = MediaSettings.load(context).voiceRoute

        // Request audio focus (pause on focus loss)
        requestAudioFocus(context)

        // Route audio to earpiece or speaker based on toggle
        applyRoute(_route.value)

        loadJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Download audio and write it to a playback file in the cache dir
                val cached = ApiEndpoints.downloadMediaBytes(url)
                // One file per messageId, so replaying a message overwrites its own file.
                val playbackFile = File(context.cacheDir, "voice_play_$messageId.ogg")
                playbackFile.writeBytes(cached)

                withContext(Dispatchers.Main) {
                    // Cancelled check — user may have stopped while we were downloading
                    if (currentMessageId != messageId) return@withContext

                    val p = MediaPlayer().apply {
                        // Route-specific usage
                        // (USAGE_VOICE_COMMUNICATION for earpiece, USAGE_MEDIA for speaker)
                        val _earpiece = _route.value == "earpiece"
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setUsage(if (_earpiece) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                                .build()
                        )
                        setDataSource(playbackFile.absolutePath)
                        setOnPreparedListener {
                            // Speed chosen before preparation is applied here. cycleSpeed only
                            // updates a player that already exists.
                            it.playbackParams = it.playbackParams.setSpeed(speed)
                            it.start()
                            _isPlaying.value = true
                            startProgressTracking()
                        }
                        // The player is not released here and currentMessageId is cleared. Playing
                        // the same message again therefore goes through stop() and a fresh
                        // download, not resume().
                        setOnCompletionListener {
                            _isPlaying.value = false
                            _progress.value = 1f
                            _playingMessageId.value = null
                            currentMessageId = null
                            try { audioManager?.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
                            try { audioManager?.isSpeakerphoneOn = false } catch (_: Exception) {}
                            abandonAudioFocus()
                        }
                        setOnErrorListener { _, what, extra ->
                            DebugLog.add("VOICE-PLAY", "MediaPlayer error what=$what extra=$extra")
                            stop()
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            true
                        }
                        prepareAsync()
                    }
                    player = p
                }
            } catch (e: Exception) {
                DebugLog.add("VOICE-PLAY", "download/load failed: ${e.message}")
                withContext(Dispatchers.Main) { stop() }
            }
        }
    }

    /** Pause current playback (can resume). */
    fun pause() {
        player?.pause()
        _isPlaying.value = false
        progressJob?.cancel()
    }

    /** Resume paused playback. */
    fun resume() {
        player?.let { it.playbackParams = it.playbackParams.setSpeed(speed) }
        player?.start()
        _isPlaying.value = true
        startProgressTracking()
    }

    /** Stop and release. */
    fun stop() {
        // The download job is cancelled first so that it cannot attach a player after this
        // cleanup.
        loadJob?.cancel()
        loadJob = null
        progressJob?.cancel()
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        currentMessageId = null
        currentUrl = null
        // NOTE: route (_route: earpiece/speaker) is persisted via
        // MediaSettings, so it does NOT reset here
        // — the next play() re-reads it from storage.
        try { audioManager?.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
        try { audioManager?.isSpeakerphoneOn = false } catch (_: Exception) {}
        _playingMessageId.value = null
        _isPlaying.value = false
        _progress.value = 0f
        _currentMs.value = 0
        abandonAudioFocus()
    }

    /** Seek to fraction 0..1. */
    fun seekTo(fraction: Float) {
        val p = player ?: return
        // For example, duration 8000 ms at fraction 0.25 seeks to 2000 ms.
        val ms = (p.duration * fraction).toInt()
        p.seekTo(ms)
        _progress.value = fraction
        _currentMs.value = ms
    }

    /** Cycle speed: 1x → 1.5x → 2x → 0.5x → 1x. */
    fun cycleSpeed() {
        // The thresholds sit between the steps, so float drift cannot break the cycle: 0.5 → 1.0,
        // 1.0 → 1.5, 1.5 → 2.0, 2.0 → 0.5.
        speed = when {
            speed < 0.75f -> 1.0f
            speed < 1.25f -> 1.5f
            speed < 1.75f -> 2.0f
            else -> 0.5f
        }
        player?.let {
            if (it.isPlaying) it.playbackParams = it.playbackParams.setSpeed(speed)
        }
    }

    // ── Private helpers ──

    internal fun startProgressTracking() {
        // Cancelling first keeps only one update loop running across resume() and onPrepared.
        progressJob?.cancel()
        progressJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                val p = player
                // Skips updates while paused or while the duration is not yet known (≤ 0). For
                // example, 3000 / 12000 gives a progress of 0.25.
                if (p != null && p.isPlaying && p.duration > 0) {
                    _progress.value = p.currentPosition.toFloat() / p.duration.toFloat()
                    _currentMs.value = p.currentPosition
                }
                delay(100) // 10 updates/sec
            }
        }
    }

    private fun requestAudioFocus(ctx: Context) {
        audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val fr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pause()
                    AudioManager.AUDIOFOCUS_LOSS -> pause()
                }
            }
            .build()
        focusRequest = fr
        audioManager?.requestAudioFocus(fr)
    }

    internal fun abandonAudioFocus() {
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
    }
}
