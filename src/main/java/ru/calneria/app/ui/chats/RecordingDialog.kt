/*
 * Runs a modal record-then-review flow for either a voice clip or a round video clip, moving
 * between recording, review, too-short and failed screens held in one phase state. RecordingDialog
 * owns the shared state: the phase, the finished result, the leftover short file and a session
 * counter. Bumping the counter reruns the start effect, which clears old results and starts the
 * matching recorder again. Stopping, by the Stop button or by the elapsed-time check, goes through
 * stopAndTransition, whose callbacks compare the duration with the minimum to pick Review or
 * TooShort. The phase composables only draw and report taps back through lambdas, and sending or
 * closing is left to the caller's callbacks.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.calneria.app.video.CircleRecorder

/**
 * RecordingDialog — modal dialog that runs the whole recording lifecycle.
 *
 *  - Recording: pulsing mic (voice) or camera preview (circle), live timer, pause/resume/stop
 *  - Review: playback, duration, re-record, send or delete
 *  - Too short: explanation with restart/delete buttons
 *  - Failed: error message with a close button
 *
 * Sending is delegated to the caller: onSendVoice/onSendCircle are invoked
 * from the Review phase.
 *
 * Flow:
 * 1. Dialog opens → recording starts automatically (LaunchedEffect).
 * 2. User can pause/resume or stop recording.
 * 3. On stop, transitions to Review phase, showing playback and send options.
 * 4. If too short, shows a toast and an error with re-recording or deletion.
 * 5. Auto-stops at maxMs.
 *
 * Parameters:
 * - mode: "voice" or "circle" — determines recording widget
 * - voiceMinMs/voiceMaxMs, circleMinMs/circleMaxMs: min/max duration bounds
 * - voiceRecorder, circleRecorder: recorder instances
 * - tooShortToast: message shown when the recording is too short
 * - onSendVoice(file, durationMs, waveform): called on send tap
 * - onSendCircle(file, durationMs): called on send tap
 * - onDismiss: called to close dialog entirely
 * - onRecordingChanged: notified while the dialog is shown
 */
@Composable
fun RecordingDialog(
    mode: String,                       // "voice" | "circle"
    voiceMinMs: Long,
    voiceMaxMs: Long,
    circleMinMs: Long,
    circleMaxMs: Long,
    voiceRecorder: VoiceRecorder,
    circleRecorder: CircleRecorder,
    tooShortToast: String,
    onSendVoice: (File, Int, List<Float>) -> Unit,
    onSendCircle: (File, Long) -> Unit,
    onDismiss: () -> Unit,
    onRecordingChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // Passed to circleRecorder.bindWithPreview together with the preview surface.
    val owner = LocalLifecycleOwner.current
    // Scope tied to this composition; stopAndTransition launches circleRecorder.stop() in it, so
    // the circle result arrives in a later coroutine step.
    val scope = rememberCoroutineScope()

    // Any mode other than "voice" takes the circle bounds. For example, mode "circle" with
    // circleMaxMs 60000 gives maxMs 60000 for both auto-stop and the countdown.
    val maxMs = if (mode == "voice") voiceMaxMs else circleMaxMs
    val minMs = if (mode == "voice") voiceMinMs else circleMinMs

    // Starts at Recording, and the start effect sets it to Recording again on every session.
    var phase by remember { mutableStateOf<Phase>(Phase.Recording) }

    // Review/finished result
    var voiceResult by remember { mutableStateOf<VoiceRecordingResult?>(null) }
    // First is the recorded file and second its duration in milliseconds, compared with minMs and
    // passed as is to onSendCircle.
    var circleResult by remember { mutableStateOf<Pair<File, Long>?>(null) }
    // File from a stop below the minimum, kept so Restart or Delete can remove it; it stays null
    // when stop returned no result.
    var tooShortFile by remember { mutableStateOf<File?>(null) }
    // Key of the start effect. The initial 0 triggers the first start, and each increment from
    // Re-record or Restart starts a new session.
    var sessionEpoch by remember { mutableStateOf(0) }

    // Signal that the recording UI is shown; undo and stop recorders on dispose
    DisposableEffect(Unit) {
        // Reports true on entry and false on dispose. Both recorders are cancelled on dispose
        // regardless of mode, and the camera is unbound, so leaving the dialog by any path stops
        // recording and releases the camera.
        onRecordingChanged(true)
        onDispose {
            onRecordingChanged(false)
            voiceRecorder.cancel()
            circleRecorder.cancel()
            circleRecorder.unbind()
        }
    }

    // Camera PreviewView — kept per mode.
    // For circle mode only.
    val previewView = remember(mode) {
        // Built only in circle mode and remembered per mode, so one view is reused across
        // recompositions and sessions. The same instance is bound to the camera and shown by
        // RecordingPhaseUi.
        if (mode == "circle") {
            PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
        } else null
    }

    // (Re)start recording for every session; circle mode binds the preview first.
    LaunchedEffect(sessionEpoch) {
        // Clearing the old results first means a new session never shows the previous take in
        // Review.
        phase = Phase.Recording
        voiceResult = null
        circleResult = null
        tooShortFile = null
        if (mode == "voice") {
            // A false return from start switches straight to Failed; the recorder is not retried.
            val started = voiceRecorder.start()
            if (!started) {
                phase = Phase.Failed("Не удалось запустить запись")
            }
        } else {
            try {
                // The preview surface is bound before start, and a failed start or any exception
                // from either step ends in Failed.
                circleRecorder.bindWithPreview(owner, previewView!!.surfaceProvider)
                val started = circleRecorder.start()
                if (!started) phase = Phase.Failed("Не удалось запустить запись (камера)")
            } catch (e: Exception) {
                // The exception message may be null, and it is shown as part of the text either
                // way.
                phase = Phase.Failed("Камера: ${e.message}")
            }
        }
    }

    // All four flows are collected whatever the mode; only the active recorder's values are used
    // below.
    val voiceElapsedMs by voiceRecorder.elapsedMs.collectAsStateWithLifecycle()
    val circleElapsedMs by circleRecorder.elapsedMs.collectAsStateWithLifecycle()
    val voicePaused by voiceRecorder.isPaused.collectAsStateWithLifecycle()
    val circlePaused by circleRecorder.isPaused.collectAsStateWithLifecycle()
    val elapsedMs = if (mode == "voice") voiceElapsedMs else circleElapsedMs
    val isPaused = if (mode == "voice") voicePaused else circlePaused

    // Auto-stop at max duration
    LaunchedEffect(elapsedMs, phase) {
        // Keyed on elapsedMs and phase, so it reruns on every tick. It stops only while in
        // Recording and once elapsed reaches the cap: with maxMs 60000, a tick of 60000 stops.
        // Leaving Recording keeps later ticks from stopping again.
        if (phase == Phase.Recording && elapsedMs >= maxMs) {
            // Same callbacks as the Stop button, so auto-stop and manual stop end in the same
            // phases.
            stopAndTransition(
                mode, voiceRecorder, circleRecorder, minMs, tooShortToast,
                onResultVoice = {
                    if (it != null && it.durationMs >= minMs) {
                        // Review needs a non-null result at or above the minimum. With minMs
                        // 10000, a take of 9999 ms goes to TooShort and 10000 ms goes to Review.
                        voiceResult = it; phase = Phase.Review
                    } else {
                        // A null result leaves tooShortFile null, so Restart and Delete have no
                        // file to remove.
                        tooShortFile = it?.file; phase = Phase.TooShort; showToast(context, tooShortToast)
                    }
                },
                onResultCircle = {
                    if (it != null && it.second >= minMs) {
                        // For circles the duration checked is the pair's second value.
                        circleResult = it; phase = Phase.Review
                    } else {
                        tooShortFile = it?.first; phase = Phase.TooShort; showToast(context, tooShortToast)
                    }
                },
                scope = scope,
            )
        }
    }

    // Modal dialog wrapping the phase UI
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The dialog ignores back presses and outside taps and has an empty dismiss handler, so it
        // closes only through onDismiss from a button or when the caller drops it. The surface
        // takes 92% of the width because the platform default width is off.
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 4.dp,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Binding current lets the Failed branch read its message from the same value the
                // when matched.
                when (val current = phase) {
                    // Recording and Paused share one screen; pausing is shown through the
                    // recorder's isPaused flow rather than through the phase.
                    Phase.Recording, Phase.Paused -> RecordingPhaseUi(
                        mode = mode,
                        elapsedMs = elapsedMs,
                        isPaused = isPaused,
                        view = previewView,
                        maxMs = maxMs,
                        onPause = {
                            if (mode == "voice") voiceRecorder.pause() else circleRecorder.pause()
                        },
                        onResume = {
                            if (mode == "voice") voiceRecorder.resume() else circleRecorder.resume()
                        },
                        onStop = {
                            stopAndTransition(
                                mode, voiceRecorder, circleRecorder, minMs, tooShortToast,
                                onResultVoice = {
                                    if (it != null && it.durationMs >= minMs) {
                                        voiceResult = it; phase = Phase.Review
                                    } else { tooShortFile = it?.file; phase = Phase.TooShort; showToast(context, tooShortToast) }
                                },
                                onResultCircle = {
                                    if (it != null && it.second >= minMs) {
                                        circleResult = it; phase = Phase.Review
                                    } else { tooShortFile = it?.first; phase = Phase.TooShort; showToast(context, tooShortToast) }
                                },
                                scope = scope,
                            )
                        },
                    )

                    // Re-record deletes the take's file, cancels both recorders, then bumps
                    // sessionEpoch so the start effect records again. Delete removes the file and
                    // closes the dialog.
                    Phase.Review -> ReviewPhaseUi(
                        mode = mode,
                        result = voiceResult,
                        pair = circleResult,
                        onCancelToRecording = {
                            voiceResult?.file?.delete()
                            circleResult?.first?.delete()
                            voiceRecorder.cancel()
                            circleRecorder.cancel()
                            sessionEpoch++
                        },
                        onDelete = {
                            voiceResult?.file?.delete()
                            circleResult?.first?.delete()
                            onDismiss()
                        },
                        onSend = {
                            when {
                                // Send only forwards the result matching the mode. The phase, the
                                // file and the dialog are left as they are, and nothing happens if
                                // that result is missing.
                                mode == "voice" && voiceResult != null -> {
                                    val r = voiceResult!!
                                    // durationMs goes through toInt() because onSendVoice takes an
                                    // Int duration.
                                    onSendVoice(r.file, r.durationMs.toInt(), r.waveform)
                                }
                                mode == "circle" && circleResult != null -> {
                                    val p = circleResult!!
                                    onSendCircle(p.first, p.second)
                                }
                            }
                        },
                    )

                    // Restart deletes the short file before bumping sessionEpoch, so each failed
                    // take is removed before a new one starts.
                    Phase.TooShort -> TooShortPhaseUi(
                        onRestart = {
                            tooShortFile?.delete()
                            sessionEpoch++
                        },
                        onDelete = { tooShortFile?.delete(); onDismiss() },
                    )

                    is Phase.Failed -> FailedPhaseUi(
                        message = current.message,
                        onClose = onDismiss,
                    )
                }
            }
        }
    }
}

/**
 * Draws the live recording screen from caller-supplied values only: the mic or camera visual, the
 * elapsed timer, the countdown to auto-stop, and the pause/resume and stop buttons.
 */
@Composable
internal fun RecordingPhaseUi(
    mode: String,
    elapsedMs: Long,
    isPaused: Boolean,
    view: PreviewView?,
    maxMs: Long,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
) {
    Box(contentAlignment = Alignment.Center) {
        if (mode == "voice") {
            // Pulsing mic icon
            val infiniteTransition = rememberInfiniteTransition(label = "pulse")
            // Scale runs from 1 to 1.3 over 800 ms and reverses. While paused the target is 1, so
            // the icon stays still; running, the size swings between 72 and 93.6 dp.
            val scale by infiniteTransition.animateFloat(
                initialValue = 1f,
                targetValue = if (isPaused) 1f else 1.3f,
                animationSpec = infiniteRepeatable(
                    animation = tween(800, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "scale",
            )
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(
                        if (isPaused) MaterialTheme.colorScheme.surfaceVariant
                        else MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Mic,
                    contentDescription = null,
                    modifier = Modifier.size((scale * 72).dp),
                    tint = if (isPaused) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.primary,
                )
            }
        } else {
            // Live camera preview in a Circle clip
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .clip(CircleShape)
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                if (view != null) {
                    // The factory returns the remembered view, so the PreviewView already bound to
                    // the camera is attached rather than a new one.
                    AndroidView(
                        factory = { view },
                        modifier = Modifier.size(240.dp),
                    )
                }
                // Overlay pause indicator
                if (isPaused) {
                    Text(
                        "🟡 На паузе",
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.6f))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }

    // Timer
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = formatMs(elapsedMs),
        color = if (isPaused) MaterialTheme.colorScheme.onSurfaceVariant
        else MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineMedium,
    )
    Spacer(modifier = Modifier.height(4.dp))
    // Remaining time is clamped at zero and truncated to whole seconds. With maxMs 60000 and
    // elapsedMs 45500, it shows 14.
    Text(
        text = "осталось ${((maxMs - elapsedMs).coerceAtLeast(0) / 1000)} сек до автостопа",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )

    // Action buttons
    Spacer(modifier = Modifier.height(16.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Which button shows follows the recorder's isPaused flow, so the label switches once the
        // recorder reports the change.
        if (isPaused) {
            OutlinedButton(onClick = onResume) { Text("Продолжить") }
        } else {
            OutlinedButton(onClick = onPause) { Text("Пауза") }
        }
        Button(
            onClick = onStop,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            ),
        ) { Text("Стоп и проверить") }
    }
}

/**
 * Plays back the finished take and offers send, re-record and delete. Voice playback uses a
 * MediaPlayer owned here and a polled progress bar, while circle playback is handed to
 * CircleVideoPlayer through the isPlaying flag.
 */
@Composable
internal fun ReviewPhaseUi(
    mode: String,
    result: VoiceRecordingResult?,
    pair: Pair<File, Long>?,
    onCancelToRecording: () -> Unit,
    onDelete: () -> Unit,
    onSend: () -> Unit,
) {
    val context = LocalContext.current
    var isPlaying by remember { mutableStateOf(false) }
    var playbackProgress by remember { mutableStateOf(0f) }
    // Created on the first play tap and kept across pause and resume, so resume continues from the
    // same position.
    var mediaPlayerRef by remember { mutableStateOf<MediaPlayer?>(null) }
    // Stop any in-flight playback if dialog/transition leaves Review phase.
    DisposableEffect(Unit) {
        // Releases the player when this screen leaves composition, whether by a phase change or by
        // closing the dialog.
        onDispose {
            try { mediaPlayerRef?.release() } catch (_: Exception) {}
            mediaPlayerRef = null
        }
    }

    // Reads the duration from the result that matches the mode; a missing result gives 0, shown as
    // 0:00.
    fun durationMsOf(): Long = when (mode) {
        "voice" -> result?.durationMs?.toLong() ?: 0L
        "circle" -> pair?.second ?: 0L
        else -> 0L
    }
    val durationMs = durationMsOf()

    Box(contentAlignment = Alignment.Center) {
        if (mode == "voice") {
            Box(
                modifier = Modifier.size(180.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(72.dp),
                    tint = MaterialTheme.colorScheme.primary)
            }
        } else {
            Box(
                modifier = Modifier.size(240.dp).clip(CircleShape).background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                val file = pair?.first
                if (file != null) {
                    // The playing flag drives playback, and onCompletion clears it so the button
                    // returns to its play state.
                    CircleVideoPlayer(
                        file = file,
                        playing = isPlaying,
                        isLooping = false,
                        muted = false,
                        modifier = Modifier.size(240.dp),
                        onCompletion = { isPlaying = false },
                    )
                }
            }
        }
    }

    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = formatMs(durationMs),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineMedium,
    )

    // Progress bar during playback
    if (isPlaying && mode == "voice") {
        Spacer(modifier = Modifier.height(8.dp))
        // The lambda reads playbackProgress, which the polling loop below updates.
        LinearProgressIndicator(
            progress = { playbackProgress },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        )
    }

    Spacer(modifier = Modifier.height(16.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        OutlinedButton(onClick = {
            // Play/pause toggle
            if (mode == "voice") {
                val mp = mediaPlayerRef
                // Pausing keeps the existing player in mediaPlayerRef, and a later tap starts it
                // again. A new one is built only when there is no usable player.
                if (mp != null && isPlaying) {
                    try { mp.pause() } catch (_: Exception) {}
                    isPlaying = false
                } else if (mp != null && runCatching { mp.start() }.isSuccess) {
                    isPlaying = true
                } else {
                    try {
                        val player = MediaPlayer().apply {
                            setDataSource(result!!.file.absolutePath)
                            // prepare() runs synchronously before start, so the file is fully set
                            // up before playback begins.
                            prepare()
                            // On completion, both the flag and the bar are reset so the next tap
                            // plays from the start.
                            setOnCompletionListener { isPlaying = false; playbackProgress = 0f }
                            start()
                        }
                        mediaPlayerRef = player
                        isPlaying = true
                    } catch (_: Exception) {}
                }
            } else if (mode == "circle") {
                // For circles the tap only flips the flag, and CircleVideoPlayer acts on it.
                isPlaying = !isPlaying
            }
        }) {
            Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null)
            Spacer(modifier = Modifier.width(4.dp))
            Text(if (isPlaying) "Пауза" else "Прослушать")
        }
    }

    // Playback progress loop
    LaunchedEffect(isPlaying, mode) {
        if (mode == "voice" && isPlaying) {
            // Polls every 50 ms while playing. For example, position 1500 of 6000 ms gives a
            // progress of 0.25. Duration is floored at 1 to avoid dividing by zero. The loop ends
            // on pause, on a missing player or on any exception.
            while (isPlaying) {
                delay(50)
                val mp = mediaPlayerRef ?: break
                try {
                    val total = mp.duration.coerceAtLeast(1)
                    playbackProgress = (mp.currentPosition.toFloat() / total).coerceIn(0f, 1f)
                } catch (_: Exception) { break }
            }
        }
    }

    Spacer(modifier = Modifier.height(16.dp))
    Button(onClick = {
        // Release the local preview player before dispatching.
        try { mediaPlayerRef?.release() } catch (_: Exception) {}
        onSend()
    }, modifier = Modifier.fillMaxWidth()) {
        Text("Отправить")
    }
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        TextButton(onClick = {
            // Stop any playback and go back to recording.
            try { mediaPlayerRef?.release() } catch (_: Exception) {}
            mediaPlayerRef = null
            isPlaying = false
            onCancelToRecording()
        }) { Text("Перезаписать") }
        // Releases the player before onDelete, which deletes the file and closes the dialog.
        TextButton(onClick = { try { mediaPlayerRef?.release() } catch (_: Exception) {}; onDelete() }) { Text("Удалить") }
    }
}

/**
 * Stateless too-short screen; the file cleanup for both buttons is done by the lambdas
 * RecordingDialog passes in.
 */
@Composable
internal fun TooShortPhaseUi(onRestart: () -> Unit, onDelete: () -> Unit) {
    Spacer(modifier = Modifier.height(8.dp))
    Text("Слишком коротко", color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        "Голосовые/кружки — для развёрнутых сообщений, минимум 10 секунд. Для коротких ответов — текст.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(modifier = Modifier.height(16.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        OutlinedButton(onClick = onRestart) { Text("Записать заново") }
        OutlinedButton(onClick = onDelete, colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Удалить") }
    }
}

/**
 * Stateless error screen whose only action hands control back through onClose.
 */
@Composable
internal fun FailedPhaseUi(message: String, onClose: () -> Unit) {
    Spacer(modifier = Modifier.height(8.dp))
    Text("Ошибка", color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Spacer(modifier = Modifier.height(8.dp))
    Text(message, style = MaterialTheme.typography.bodyMedium)
    Spacer(modifier = Modifier.height(16.dp))
    Button(onClick = onClose) { Text("Закрыть") }
}

// ── helpers ────────────────────────────────────────────────────────

internal fun stopAndTransition(
    mode: String,
    voiceRecorder: VoiceRecorder,
    circleRecorder: CircleRecorder,
    minMs: Long,
    tooShortToast: String,
    onResultVoice: (VoiceRecordingResult?) -> Unit,
    onResultCircle: (Pair<File, Long>?) -> Unit,
    scope: CoroutineScope,
) {
    // Voice stop is called directly and its result handled at once. Circle stop runs inside a
    // coroutine launched in scope, so its callback runs when that call returns. Other modes do
    // nothing.
    if (mode == "voice") {
        onResultVoice(voiceRecorder.stop())
    } else if (mode == "circle") {
        scope.launch { onResultCircle(circleRecorder.stop()) }
    }
}

internal fun showToast(context: Context, msg: String) {
    // Long toast duration, built from the context given by the caller.
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

// Formats milliseconds as m:ss.
private fun formatMs(ms: Long): String {
    // Truncates to whole seconds and clamps negatives to zero, then splits into minutes and
    // zero-padded seconds. For example, 125999 ms becomes 125 s, shown as 2:05.
    val totalSec = (ms / 1000).coerceAtLeast(0)
    return String.format("%d:%02d", totalSec / 60, totalSec % 60)
}
