/*
 * Records microphone audio into a timestamped cache file: Opus in OGG on API 29 and above, AAC in
 * MPEG-4 below. While recording, a background coroutine reads the recorder's peak amplitude every
 * 50 ms and publishes the elapsed time and amplitude history through StateFlows. Calls go start,
 * then optional pause/resume pairs, then either stop or cancel. Paused time accumulates so that
 * elapsed time and final duration leave it out. stop returns the file with a 64-point waveform,
 * while cancel and failures release the recorder and delete the file.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Голосовой рекордер — собирает амплитуды и длительность во время записи.
 *
 * Использование:
 *   val recorder = VoiceRecorder(context)
 *   recorder.start()
 *   ...
 *   val result = recorder.stop() // файл + длительность + амплитуды
 *   recorder.cancel() // отмена записи
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * Elapsed time is now minus startTime minus totalPausedMs, e.g. 10,000 ms after start with
     * 3,000 ms paused gives 7,000.
     */
    private var startTime = 0L
    private var pausedAt = 0L
    private var totalPausedMs = 0L
    private var amplitudeJob: Job? = null

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused

    private val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs

    private val _amplitudes = MutableStateFlow<List<Float>>(emptyList())
    val amplitudes: StateFlow<List<Float>> = _amplitudes

    /**
     * Every normalized sample since start, written by the polling coroutine and read by stop, so
     * each access synchronizes on the list itself.
     */
    private val collectedAmplitudes = mutableListOf<Float>()

    fun start(): Boolean {
        return try {
            val ext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "ogg" else "m4a"
            outputFile = File(context.cacheDir, "voice_${System.currentTimeMillis()}.$ext")
            // The Context constructor exists only from API 31, so older devices use the deprecated
            // no-argument one.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.apply {
                // MediaRecorder needs source, then format, then encoder, all set before prepare()
                // and start().
                setAudioSource(MediaRecorder.AudioSource.MIC)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setOutputFormat(MediaRecorder.OutputFormat.OGG)
                    setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                } else {
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                }
                setAudioSamplingRate(48000)
                setAudioChannels(1)
                setOutputFile(outputFile!!.absolutePath)
                prepare()
                start()
            }
            // The clock starts only once recorder.start() has succeeded, and earlier pause totals
            // are reset.
            startTime = System.currentTimeMillis()
            totalPausedMs = 0L
            _isRecording.value = true
            _isPaused.value = false
            // Drops samples left over from a previous recording on this instance.
            collectedAmplitudes.clear()

            // Amplitude + elapsed time polling (каждые 50мс)
            amplitudeJob = CoroutineScope(Dispatchers.Default).launch {
                while (isActive) {
                    delay(50)
                    // While paused, no samples are added and elapsed time stays frozen.
                    if (!_isPaused.value) {
                        try {
                            val amp = recorder?.maxAmplitude ?: 0
                            // maxAmplitude is the 16-bit peak since the last read, so 16384 maps
                            // to 0.5.
                            val normalized = (amp / 32768f).coerceIn(0f, 1f)
                            synchronized(collectedAmplitudes) { collectedAmplitudes.add(normalized) }
                            _elapsedMs.value = System.currentTimeMillis() - startTime - totalPausedMs
                            // A fresh copy is published each tick, so collectors see a new list
                            // rather than the shared mutable one.
                            _amplitudes.value = synchronized(collectedAmplitudes) { collectedAmplitudes.toList() }
                        } catch (_: Exception) { break }
                    }
                }
            }
            true
        } catch (e: Exception) {
            // Any setup failure frees the recorder, deletes the partial file and reports false.
            release()
            outputFile?.delete()
            outputFile = null
            false
        }
    }

    fun pause(): Boolean {
        // Pausing is only allowed while recording and not already paused.
        if (!_isRecording.value || _isPaused.value) return false
        return try {
            recorder?.pause()
            pausedAt = System.currentTimeMillis()
            _isPaused.value = true
            true
        } catch (_: Exception) { false }
    }

    fun resume(): Boolean {
        if (!_isRecording.value || !_isPaused.value) return false
        return try {
            recorder?.resume()
            // Adds the gap that just ended, e.g. paused at 5,000 and resumed at 8,000 adds 3,000.
            totalPausedMs += System.currentTimeMillis() - pausedAt
            _isPaused.value = false
            true
        } catch (_: Exception) { false }
    }

    fun stop(): VoiceRecordingResult? {
        // Polling is cancelled first so no samples are added while stopping.
        amplitudeJob?.cancel()
        return try {
            recorder?.stop()
            recorder?.release()
            recorder = null
            _isRecording.value = false
            // Stopping while paused closes the open gap, so the duration excludes it.
            if (_isPaused.value) totalPausedMs += System.currentTimeMillis() - pausedAt
            _isPaused.value = false
            val file = outputFile ?: return null
            outputFile = null
            val durationMs = (System.currentTimeMillis() - startTime - totalPausedMs).toInt()
            // e.g. 200 samples become 64 bars of about 3 samples each.
            val waveform = generateWaveform(synchronized(collectedAmplitudes) { collectedAmplitudes.toList() }, 64)
            VoiceRecordingResult(file, durationMs, waveform)
        } catch (e: Exception) {
            // If stopping fails, the file is discarded and null returned.
            release()
            outputFile?.delete()
            outputFile = null
            null
        }
    }

    fun cancel() {
        amplitudeJob?.cancel()
        try {
            // Stop errors are ignored because the file is deleted anyway.
            recorder?.stop()
        } catch (_: Exception) {}
        release()
        outputFile?.delete()
        outputFile = null
    }

    /**
     * Resets the published recording, elapsed and amplitude state along with the recorder.
     */
    private fun release() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        _isRecording.value = false
        _elapsedMs.value = 0L
        _amplitudes.value = emptyList()
        collectedAmplitudes.clear()
    }

    /** Генерирует waveform нужной длины (targetSize) из собранных амплитуд */
    private fun generateWaveform(amps: List<Float>, targetSize: Int): List<Float> {
        // With no samples, a flat line of 0.1 is returned.
        if (amps.isEmpty()) return List(targetSize) { 0.1f }
        // step is samples per bar; with 32 samples step is 0.5, so bar 0 spans 0 until 0 and gets
        // 0.05, while bar 1 averages sample 0.
        val step = amps.size.toFloat() / targetSize
        val result = mutableListOf<Float>()
        for (i in 0 until targetSize) {
            val start = (i * step).toInt()
            val end = ((i + 1) * step).toInt().coerceAtMost(amps.size)
            val avg = if (start < end) {
                // The 0.05 floor keeps silent bars visible.
                amps.subList(start, end).average().toFloat().coerceAtLeast(0.05f)
            } else 0.05f
            result.add(avg)
        }
        return result
    }
}
