/*
 * Records front-camera video with audio into an app cache file through CameraX and publishes
 * recording state as flows. bind or bindWithPreview builds a Recorder-backed VideoCapture and
 * binds it to a lifecycle, and start needs that capture to create a Recording. The Recording's
 * event callback runs on the main thread and keeps the flows current, while pause, resume and stop
 * share the startedAtMs, pausedAtMs and totalPausedMs timestamps to work out time spent recording.
 * stop returns the file and duration, and cancel and unbind tear the session down instead.
 */
package ru.calneria.app.video

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.calneria.app.util.DebugLog

/**
 * Low-level wrapper around CameraX VideoCapture for recording circle
 * video from the front camera.
 *
 * Lifecycle:
 *   bind(lifecycleOwner)         // attach to a LifecycleOwner (e.g. Activity)
 *   start()                      // begin recording to a file in cache
 *   pause()  / resume()          // optional
 *   stop()                       // returns the file + duration in ms
 *
 * Recording state (isRecording / isPaused / elapsedMs) exposed via flows.
 */
class CircleRecorder(private val context: Context) {

    /**
     * Set by either bind method and cleared by unbind.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A non-null value means the camera is bound; start returns false without it.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * The one active recording; while it is non-null start refuses, and stop, cancel and unbind
     * clear it.
     */
    private var recording: Recording? = null
    /**
     * File of the current recording, returned by stop or deleted by cancel or a failed start.
     */
    private var outputFile: File? = null

    /**
     * Becomes true on the Start event and false on Finalize, or directly in cancel and unbind;
     * stop polls it to learn when finalizing ends.
     */
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused

    /**
     * Recording time minus paused time, refreshed only on Status events that arrive while not
     * paused.
     */
    private val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs

    /**
     * Used only for the Recorder's own work; recording events are delivered on the main executor
     * instead.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** Bind camera to the given lifecycle owner. Call once before start(). */
    suspend fun bind(lifecycleOwner: LifecycleOwner) {
        // The await extension at the end of the file suspends until the provider future completes.
        val provider = ProcessCameraProvider.getInstance(context).await()
        cameraProvider = provider
        // Clears use cases from any earlier bind, so each call replaces the previous binding.
        provider.unbindAll()

        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.SD))
            .setExecutor(executor)
            .build()
        val capture = VideoCapture.withOutput(recorder)
        videoCapture = capture

        try {
            // No preview: only video capture is bound to the front camera.
            provider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_FRONT_CAMERA,
                capture,
            )
            DebugLog.add("CIRCLE-REC", "camera bound (front, no-preview)")
        } catch (e: Exception) {
            DebugLog.add("CIRCLE-REC", "bind failed: ${e.message}")
            throw e
        }
    }

    /**
     * Bind camera + live preview into the given surface provider (for PreviewView).
     */
    suspend fun bindWithPreview(
        lifecycleOwner: LifecycleOwner,
        previewSurfaceProvider: Preview.SurfaceProvider,
    ) {
        val provider = ProcessCameraProvider.getInstance(context).await()
        cameraProvider = provider
        provider.unbindAll()

        // Preview and capture are bound in one call so both use the front camera at the same time.
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewSurfaceProvider)
        }
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.SD))
            .setExecutor(executor)
            .build()
        val capture = VideoCapture.withOutput(recorder)
        videoCapture = capture

        try {
            provider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_FRONT_CAMERA,
                preview,
                capture,
            )
            DebugLog.add("CIRCLE-REC", "camera bound (front, with preview)")
        } catch (e: Exception) {
            DebugLog.add("CIRCLE-REC", "bind+preview failed: ${e.message}")
            throw e
        }
    }

    /** Unbind camera. */
    fun unbind() {
        // Exceptions from stop are ignored so the rest of the teardown still runs.
        try { recording?.stop() } catch (_: Exception) {}
        recording = null
        cameraProvider?.unbindAll()
        cameraProvider = null
        videoCapture = null
        _isRecording.value = false
    }

    /**
     * Start recording to a temp file in cache. Returns false if not bound,
     * already recording or the start failed.
     */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        val capture = videoCapture ?: run {
            DebugLog.add("CIRCLE-REC", "start without bind")
            return false
        }
        if (recording != null) return false
        // The name holds the current time in milliseconds, as in circle_<millis>.mp4.
        val file = File(context.cacheDir, "circle_${System.currentTimeMillis()}.mp4")
        outputFile = file
        // Zero until the Start event sets it, so a stop() before Start reports no duration.
        startedAtMs = 0L
        try {
            val options = FileOutputOptions.Builder(file).build()
            // Audio is enabled while the permission lint check is suppressed, so RECORD_AUDIO must
            // be granted before this is called.
            recording = capture.output
                .prepareRecording(context, options)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> {
                            // Elapsed and duration calculations are measured from this moment, not
                            // from the call to start.
                            startedAtMs = System.currentTimeMillis()
                            totalPausedMs = 0L
                            _isRecording.value = true
                            DebugLog.add("CIRCLE-REC", "started file=${file.name}")
                        }
                        is VideoRecordEvent.Status -> {
                            if (!_isPaused.value) {
                                // Example: started at 10000, now 25000, 3000 paused earlier, so
                                // elapsedMs becomes 12000.
                                _elapsedMs.value = System.currentTimeMillis() - startedAtMs - totalPausedMs
                            }
                        }
                        is VideoRecordEvent.Finalize -> {
                            // Clearing this flag ends the wait loop in stop.
                            _isRecording.value = false
                            _isPaused.value = false
                            if (event.hasError()) {
                                DebugLog.add("CIRCLE-REC", "finalize error: ${event.error}")
                            } else {
                                DebugLog.add("CIRCLE-REC", "finalize ok size=${file.length()}")
                            }
                        }
                    }
                }
            return true
        } catch (e: Exception) {
            DebugLog.add("CIRCLE-REC", "start failed: ${e.message}")
            // Removes any partial file when the recording could not start.
            outputFile?.delete()
            outputFile = null
            return false
        }
    }

    /**
     * Wall-clock start time; zero means the Start event has not arrived yet.
     */
    private var startedAtMs: Long = 0L
    private var pausedAtMs: Long = 0L
    /**
     * Sum of finished pause intervals; resume adds to it and the Start event resets it.
     */
    private var totalPausedMs: Long = 0L

    /**
     * Stop recording and return (file, durationMs). Waits up to 1.5 s for the finalize event.
     */
    suspend fun stop(): Pair<File, Long>? {
        val rec = recording ?: return null
        // If currently paused, accumulate paused time
        val extraPaused = if (_isPaused.value) System.currentTimeMillis() - pausedAtMs else 0L
        // Example: started at 10000, now 40000, totalPausedMs 5000, paused since 38000 gives 30000
        // - 5000 - 2000 = 23000 ms.
        val duration = if (startedAtMs == 0L) 0L
            else (System.currentTimeMillis() - startedAtMs) - totalPausedMs - extraPaused
        // The duration is taken before stopping, so finalizing time is not included.
        rec.stop()
        recording = null
        // Wait briefly for finalize
        val deadline = System.currentTimeMillis() + 1500
        while (_isRecording.value && System.currentTimeMillis() < deadline) {
            kotlinx.coroutines.delay(50)
        }
        val file = outputFile ?: return null
        outputFile = null
        return file to duration
    }

    fun pause(): Boolean {
        val rec = recording ?: return false
        // Pausing twice returns false without touching the recording.
        if (_isPaused.value) return false
        return try {
            rec.pause()
            // The timestamp and flag are set only after rec.pause() succeeds.
            pausedAtMs = System.currentTimeMillis()
            _isPaused.value = true
            true
        } catch (e: Exception) {
            DebugLog.add("CIRCLE-REC", "pause failed: ${e.message}")
            false
        }
    }

    fun resume(): Boolean {
        val rec = recording ?: return false
        // Resuming when not paused returns false.
        if (!_isPaused.value) return false
        return try {
            rec.resume()
            // Example: paused at 20000 and resumed at 23000 adds 3000 ms.
            totalPausedMs += System.currentTimeMillis() - pausedAtMs
            _isPaused.value = false
            true
        } catch (e: Exception) {
            DebugLog.add("CIRCLE-REC", "resume failed: ${e.message}")
            false
        }
    }

    /** Cancel without returning file. Deletes the temp file. */
    fun cancel() {
        // Exceptions from stop are ignored so the file is still deleted and the state reset.
        try { recording?.stop() } catch (_: Exception) {}
        recording = null
        outputFile?.delete()
        outputFile = null
        // Flags are cleared here at once rather than waiting for the Finalize event.
        _isRecording.value = false
        _isPaused.value = false
        DebugLog.add("CIRCLE-REC", "cancelled")
    }
}

/** Coroutine-friendly await for ListenableFuture, no external dependency. */
private suspend fun <T> ListenableFuture<T>.await(): T =
    suspendCancellableCoroutine { cont ->
        addListener(Runnable {
            // The listener runs on whatever thread completes the future; get() then returns the
            // value or throws, and either outcome is passed on to the suspended coroutine.
            try {
                cont.resume(get())
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }, Executor { it.run() })
    }
