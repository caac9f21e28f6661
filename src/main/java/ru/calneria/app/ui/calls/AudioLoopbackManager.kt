/*
 * Runs a microphone-to-speaker loopback at 16 kHz, mono, 16-bit PCM. start opens an AudioRecord on
 * the voice-communication source and attaches echo cancellation and noise suppression to its
 * session where the device has them. It then opens a streaming AudioTrack and launches an IO
 * coroutine that copies 320-sample frames from record to track. The running flag gates both
 * start/stop and the copy loop, while the mute flag is checked on every frame. stop cancels the
 * loop, stops and releases the devices and effects, and nulls every field so the next start builds
 * fresh ones.
 */
package ru.calneria.app.ui.calls

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.calneria.app.util.DebugLog

/**
 * Аудио-петля: захватывает микрофон через VOICE_COMMUNICATION
 * и сразу воспроизводит его через AudioTrack.
 */
object AudioLoopbackManager {

    private const val TAG = "AudioLoopback"
    /**
     * Set by start before any device is opened; the copy loop polls it, so clearing it in stop or
     * on failure ends copying.
     */
    internal val isRunning = AtomicBoolean(false)
    /**
     * stop never resets this, so a muted state carries over into the next start.
     */
    internal val isMuted = AtomicBoolean(false)

    private var audioTrack: AudioTrack? = null
    private var audioRecord: AudioRecord? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var loopJob: Job? = null

    private const val SAMPLE_RATE = 16000
    /**
     * 320 samples at 16000 Hz is 20 ms of audio per read and write.
     */
    private const val FRAME_SIZE = 320

    fun start() {
        if (!isRunning.compareAndSet(false, true)) {
            DebugLog.add(TAG, "Already running, skip")
            return
        }
        DebugLog.add(TAG, "Starting loopback")

        try {
            val channelOut = AudioFormat.CHANNEL_OUT_MONO
            val channelIn = AudioFormat.CHANNEL_IN_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT

            // AudioRecord: MIC + VOICE_COMMUNICATION
            val recordBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelIn, encoding)
                .coerceAtLeast(SAMPLE_RATE * 2 * 40 / 1000)

            // The buffer floor is 16000 × 2 bytes × 40 / 1000 = 1280 bytes, i.e. 40 ms of mono
            // 16-bit audio, used when the platform minimum is smaller.
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, channelIn, encoding, recordBuf
            )
            // Stored before the effects and track are built so the catch block can release it if a
            // later step throws.
            audioRecord = record

            // AEC + NS
            record.audioSessionId.let { sessionId ->
                if (AcousticEchoCanceler.isAvailable()) {
                    // create may return null, leaving the field null; setEnabled runs only on a
                    // non-null instance.
                    echoCanceler = android.media.audiofx.AcousticEchoCanceler.create(sessionId)?.also { it.setEnabled(true) }
                    DebugLog.add(TAG, "AEC enabled")
                }
                if (android.media.audiofx.NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = android.media.audiofx.NoiseSuppressor.create(sessionId)?.also { it.setEnabled(true) }
                    DebugLog.add(TAG, "NS enabled")
                }
            }

            // AudioTrack: USAGE_VOICE_COMMUNICATION
            val trackBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelOut, encoding)
                .coerceAtLeast(SAMPLE_RATE * 2 * 40 / 1000)

            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(channelOut)
                        .setEncoding(encoding)
                        .build()
                )
                .setBufferSizeInBytes(trackBuf)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // Stored before starting so both stop and the failure path can reach it.
            audioTrack = track

            record.startRecording()
            track.play()

            DebugLog.add(TAG, "Audio devices started: rate=$SAMPLE_RATE, frame=$FRAME_SIZE")

            loopJob = scope.launch {
                var frames = 0L
                val buffer = ShortArray(FRAME_SIZE)
                try {
                    while (isRunning.get()) {
                        // Reads up to FRAME_SIZE samples; zero or negative results (error codes)
                        // are skipped and the loop polls the flag again.
                        val read = record.read(buffer, 0, FRAME_SIZE)
                        if (read > 0) {
                            if (isMuted.get()) {
                                // Muting overwrites the captured samples with silence but still
                                // writes them, so the track keeps being fed.
                                java.util.Arrays.fill(buffer, 0.toShort())
                            }
                            track.write(buffer, 0, read)
                            frames++
                            if (frames == 1L || frames % 500 == 0L) {
                                DebugLog.add(TAG, "frame #$frames, read=$read")
                            }
                        }
                    }
                } finally {
                    // Runs whether the loop ends by the flag or by an exception.
                    DebugLog.add(TAG, "loop ended after $frames frames")
                }
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "start FAILED: ${e.message}")
            // Releases whatever was created before the failure; each release is wrapped separately
            // so one exception does not skip the rest.
            try { echoCanceler?.release() } catch (_: Exception) {}
            try { noiseSuppressor?.release() } catch (_: Exception) {}
            try { audioRecord?.release() } catch (_: Exception) {}
            try { audioTrack?.release() } catch (_: Exception) {}
            echoCanceler = null; noiseSuppressor = null
            audioRecord = null; audioTrack = null
            // Clearing the flag lets a later start try again.
            isRunning.set(false)
        }
    }

    fun stop() {
        // getAndSet makes stop a no-op when not running and lets only one caller do the teardown.
        if (!isRunning.getAndSet(false)) return
        DebugLog.add(TAG, "Stopping")

        // The loop has no suspension points, so it ends through the cleared isRunning flag rather
        // than through this cancel.
        loopJob?.cancel(); loopJob = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        try { audioTrack?.stop() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        try { echoCanceler?.release() } catch (_: Exception) {}
        try { noiseSuppressor?.release() } catch (_: Exception) {}
        echoCanceler = null; noiseSuppressor = null
        audioRecord = null; audioTrack = null

        DebugLog.add(TAG, "Stopped")
    }

    fun toggleMute(): Boolean {
        val nv = !isMuted.get()
        isMuted.set(nv)
        DebugLog.add(TAG, "mute=$nv")
        // Returns the new mute state so the caller can reflect it.
        return nv
    }
}
