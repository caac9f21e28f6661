/*
 * Shows a Compose dialog that records a voice message or a round video ("circle"), then lets the
 * user review, retry, discard or send it. A phase state drives both the visible UI and the
 * cleanup: a session starts in Recording, may switch to Paused, and a stop leads to Review or
 * TooShort depending on the measured duration, while start errors lead to Failed. An effect keyed
 * on mode and sessionEpoch resets state and starts the recorder, so incrementing sessionEpoch is
 * how the retry buttons begin a fresh session. Two more effects tick the elapsed time and stop
 * recording at the mode's limit. In circle mode, each exit path unbinds the camera before
 * onDismiss; only the send path hands the file to the caller instead of deleting it.
 */
package ru.calneria.app.ui.chats

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.delay
import ru.calneria.app.ui.theme.CalneriaTheme
import ru.calneria.app.video.CircleRecorder

// ====================================================================================
// Диалог (Material 3 In-app) — 2 вида: voice / circle
// ====================================================================================

@Composable
fun RecordingDialog(
    mode: String, // "voice" или "circle"
    maxVoiceDurationMs: Long = 60_000L,
    maxCircleDurationMs: Long = 60_000L,
    onSendVoice: (file: File, durationMs: Int, waveform: List<Float>?) -> Unit,
    onSendCircle: (file: File, durationMs: Long) -> Unit,
    onDismiss: () -> Unit
) {
    // The context serves both recorders, the preview view and the toasts, and it must also be a
    // LifecycleOwner for the circle camera binding below.
    val ctx = LocalContext.current
    // This scope is passed to stopAndTransition, so any work it launches is tied to this
    // composable staying in composition.
    val scope = rememberCoroutineScope()

    CalneriaTheme(true) {
        // Only the Recording phase drives the timer and the auto-stop below; every other phase
        // freezes elapsedMs at its last value.
        var phase by remember { mutableStateOf<Phase>(Phase.Recording) }

        // Текущий режим и номер сессии (смена номера перезапускает запись)
        val currentMode = remember { mutableStateOf(mode) }
        // Each restart path increments this, which cancels and reruns the start effect keyed on
        // it, and with it the reset of results and timer.
        var sessionEpoch by remember { mutableStateOf(0) }

        // Recorders
        val voiceRecorder = remember { VoiceRecorder(ctx) }
        // Both recorders are remembered, so every session of one dialog reuses the same instances;
        // this is why circle exits call unbind on the shared camera recorder.
        val videoRecorder = remember { CircleRecorder(ctx) }

        // CameraX PreviewView
        val previewView = remember {
            // A single remembered view is kept so its surfaceProvider stays valid across sessions
            // and matches the view drawn by RecordingPhaseUi.
            PreviewView(ctx).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        }

        // Текущий таймер
        var elapsedMs by remember { mutableStateOf(0L) }
        // The start point is moved back by the elapsed time whenever recording resumes, so time
        // spent paused is not counted.
        var progressStart by remember { mutableStateOf(0L) }

        // Порог “короткое”
        val minDurationMs = when (mode) {
            "voice" -> max(1_000L, maxVoiceDurationMs / 5) // минимум 1с или 1/5 лимита
            "circle" -> max(1_000L, maxCircleDurationMs / 5)
            else -> 0L
        }
        // With the default 60_000 ms limit the threshold computed above is max(1_000, 60_000 / 5)
        // = 12_000 ms; a 3_000 ms limit gives max(1_000, 600) = 1_000 ms, and an unknown mode gets
        // 0.
        val tooShortToast = "Короткое сообщение. Удерживайте дольше."

        // Результаты
        var voiceResult by remember { mutableStateOf<VoiceRecordingResult?>(null) }
        // Holds the recorded circle file and its duration in milliseconds, set only once a stop
        // produces a long enough clip.
        var circleResult by remember { mutableStateOf<Pair<File, Long>?>(null) }
        // Remembers a recording that was too short so the restart, delete or dismiss paths can
        // remove it; it stays null when the recorder returned nothing.
        var tooShortFile by remember { mutableStateOf<File?>(null) }

        // Если пользователь нажал Stop — мы сначала стопаем и решаем: Review или TooShort.
        val stopAndTransition: () -> Unit = {
            stopAndTransition(
                mode = mode,
                voiceRecorder = voiceRecorder,
                circleRecorder = videoRecorder,
                minMs = minDurationMs,
                tooShortToast = tooShortToast,
                onResultVoice = { res ->
                    if (res == null) {
                        // A null result means no file came back, so the dialog shows TooShort with
                        // nothing to delete later.
                        tooShortFile = null
                        phase = Phase.TooShort
                        showToast(ctx, tooShortToast)
                    } else if (res.durationMs >= minDurationMs) {
                        // For example, with the 12_000 ms threshold a 15_000 ms recording reaches
                        // Review, while an 8_000 ms one falls to the branch below.
                        voiceResult = res
                        phase = Phase.Review
                    } else {
                        // The short file is kept rather than deleted here, because deletion is
                        // left to whichever TooShort or dismiss action the user picks.
                        tooShortFile = res.file
                        phase = Phase.TooShort
                        showToast(ctx, tooShortToast)
                    }
                },
                onResultCircle = { pair ->
                    if (pair == null) {
                        // Same decision as for voice, except the duration comes from the second
                        // element of the pair and the file from the first.
                        tooShortFile = null
                        phase = Phase.TooShort
                        showToast(ctx, tooShortToast)
                    } else if (pair.second >= minDurationMs) {
                        circleResult = pair
                        phase = Phase.Review
                    } else {
                        tooShortFile = pair.first
                        phase = Phase.TooShort
                        showToast(ctx, tooShortToast)
                    }
                },
                scope = scope
            )
        }

        // Pause/resume (для voice и circle).
        val pauseAction: () -> Unit = {
            val ok = when (mode) {
                "voice" -> voiceRecorder.pause()
                "circle" -> videoRecorder.pause()
                else -> false
            }
            if (ok) {
                // If pause returns false, the phase is not changed, so the timer keeps running and
                // only a toast informs the user.
                phase = Phase.Paused
            } else {
                // API pause не поддерживается
                showToast(ctx, "Пауза не поддерживается на этом устройстве, продолжаем запись")
            }
        }
        // A failed resume leaves the phase at Paused, so the user can press resume again.
        val resumeAction: () -> Unit = {
            val ok = when (mode) {
                "voice" -> voiceRecorder.resume()
                "circle" -> videoRecorder.resume()
                else -> false
            }
            if (ok) {
                // Returning to Recording restarts the timer effect, which rebases progressStart on
                // the elapsed time already counted.
                phase = Phase.Recording
            } else {
                showToast(ctx, "Не удалось возобновить запись")
            }
        }

        // Lifecycle: старт в Recording и контроль уходящей сессии
        LaunchedEffect(mode, sessionEpoch) {
            // Keeps the timer effect's third key in step with the mode that actually started this
            // session.
            currentMode.value = mode
            phase = Phase.Recording

            // reset state
            elapsedMs = 0L
            // Also reset here so the timer and auto-stop start from zero on every new session, not
            // from the previous one.
            progressStart = System.currentTimeMillis()
            voiceResult = null
            circleResult = null
            tooShortFile = null

            when (mode) {
                "voice" -> {
                    try {
                        // Any exception from starting the voice recorder becomes a Failed phase
                        // with its message instead of crashing the composition.
                        voiceRecorder.start()
                    } catch (t: Throwable) {
                        phase = Phase.Failed(t.message ?: "Не удалось начать запись аудио")
                    }
                }
                "circle" -> {
                    try {
                        // The camera must be bound to the lifecycle and the preview surface before
                        // start can record; if the context is not a LifecycleOwner, error throws
                        // and is caught just below.
                        videoRecorder.bindWithPreview(
                            lifecycleOwner = ctx as? androidx.lifecycle.LifecycleOwner
                                ?: error("Context is not LifecycleOwner for CameraX"),
                            previewSurfaceProvider = previewView.surfaceProvider
                        )
                    } catch (t: Throwable) {
                        phase = Phase.Failed("CameraX не инициализировалась: ${t.message ?: ""}")
                        // Start is skipped after a failed bind, since recording without a bound
                        // camera cannot proceed.
                        return@LaunchedEffect
                    }

                    try {
                        videoRecorder.start()
                    } catch (t: Throwable) {
                        phase = Phase.Failed(t.message ?: "Не удалось начать запись видео")
                    }
                }
                else -> {
                    // An unknown mode never starts a recorder; it also gets a zero limit, which
                    // disables the auto-stop.
                    phase = Phase.Failed("Выберите режим записи")
                }
            }
        }

        // Таймер UI
        LaunchedEffect(
            key1 = phase,
            key2 = sessionEpoch,
            key3 = currentMode.value
        ) {
            // Any phase change cancels this loop and reruns the effect, so the loop stops as soon
            // as the dialog leaves Recording.
            if (phase is Phase.Recording) {
                // For example, after pausing at 4_000 ms, resuming at time T sets progressStart to
                // T - 4_000, so the next tick shows about 4_000 ms plus the time since resume.
                progressStart = System.currentTimeMillis() - elapsedMs
                while (phase is Phase.Recording) {
                    elapsedMs = System.currentTimeMillis() - progressStart
                    // The display and the auto-stop check update roughly every 120 ms, so a stop
                    // at the limit can happen a little more than one tick late.
                    delay(120)
                }
            }
        }

        // Авто-стоп по лимиту (в UI; внутри рекордеров тоже есть лимит)
        LaunchedEffect(phase, elapsedMs) {
            // This effect reruns on every elapsedMs tick, making it the polling point for the
            // limit.
            if (phase is Phase.Recording) {
                val limit = when (mode) {
                    "voice" -> maxVoiceDurationMs
                    "circle" -> maxCircleDurationMs
                    else -> 0L
                }
                // With a 60_000 ms limit, the first tick at or past 60_000 ms triggers the same
                // stop path as the Stop button; a zero limit never triggers it.
                if (limit > 0 && elapsedMs >= limit) {
                    stopAndTransition()
                }
            }
        }

        // Единый layout диалога: M3 surface + отступы
        Dialog(
            onDismissRequest = {
                when (phase) {
                    is Phase.Recording, Phase.Paused -> {
                        // Запись ещё идёт — отменяем рекордер и закрываем.
                        when (mode) {
                            "voice" -> voiceRecorder.cancel()
                            "circle" -> {
                                // Cancelling before unbinding stops the active recording first,
                                // then releases the camera.
                                videoRecorder.cancel()
                                videoRecorder.unbind()
                            }
                            else -> Unit
                        }
                        // In circle mode the camera is also unbound after cancelling.
                        onDismiss()
                    }

                    is Phase.Review -> {
                        // A reviewed file that was not sent is deleted here, since back or an
                        // outside tap counts as discarding it.
                        voiceResult?.file?.delete()
                        circleResult?.first?.delete()
                        if (mode == "circle") {
                            videoRecorder.unbind()
                        }
                        onDismiss()
                    }
                    else -> {
                        // This branch covers TooShort and Failed; only a kept short file exists to
                        // delete.
                        tooShortFile?.delete()
                        if (mode == "circle") {
                            videoRecorder.unbind()
                        }
                        onDismiss()
                    }
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false
            )
        ) {
            // usePlatformDefaultWidth is off in the dialog properties, so these fractions size the
            // card against the full window.
            ElevatedCard(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .fillMaxHeight(0.92f),
                colors = CardDefaults.elevatedCardColors()
            ) {
                Column(
                    modifier = Modifier
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (mode == "voice") "Голосовое" else "Кружок",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )

                        // Unlike the dismiss handler, this button deletes all three possible files
                        // and cancels the recorder whatever the phase is.
                        IconButton(
                            onClick = {
                                // Отмена независимо от фазы; записанные файлы тоже удаляем
                                voiceResult?.file?.delete()
                                circleResult?.first?.delete()
                                tooShortFile?.delete()
                                when (mode) {
                                    "voice" -> voiceRecorder.cancel()
                                    "circle" -> {
                                        videoRecorder.cancel()
                                        videoRecorder.unbind()
                                    }
                                    else -> Unit
                                }
                                onDismiss()
                            }
                        ) {
                            Icon(Icons.Filled.Close, contentDescription = "Закрыть")
                        }
                    }

                    // The main area below follows the phase; Paused reuses the recording UI with
                    // isPaused set, so the camera preview stays on screen.
                    Spacer(Modifier.height(8.dp))

                    // Основная зона
                    when (val p = phase) {
                        is Phase.Recording, Phase.Paused -> RecordingPhaseUi(
                            mode = mode,
                            elapsedMs = elapsedMs,
                            isPaused = phase is Phase.Paused,
                            view = previewView,
                            maxMs = when (mode) {
                                "voice" -> maxVoiceDurationMs
                                "circle" -> maxCircleDurationMs
                                else -> 0L
                            },
                            onPause = pauseAction,
                            onResume = resumeAction,
                            onStop = stopAndTransition
                        )

                        is Phase.Review -> {
                            // Both results are passed and ReviewPhaseUi receives the mode, while
                            // only the one matching that mode is set.
                            ReviewPhaseUi(
                                mode = mode,
                                result = voiceResult,
                                pair = circleResult,
                                onCancelToRecording = {
                                    voiceResult?.file?.delete()

                                    // Удаляем временные файлы при отмене
                                    circleResult?.first?.delete()
                                    voiceResult = null
                                    circleResult = null
                                    if (mode == "circle") {
                                        // The camera is released here and bound again by the start
                                        // effect once sessionEpoch changes.
                                        videoRecorder.unbind()
                                    }
                                    // Новый заход с тем же режимом
                                    sessionEpoch = sessionEpoch + 1
                                },
                                onDelete = {
                                    // Полный выход: удаляем файлы и закрываем
                                    voiceResult?.file?.delete()

                                    circleResult?.first?.delete()
                                    if (mode == "circle") {
                                        videoRecorder.unbind()
                                    }
                                    onDismiss()
                                },
                                onSend = {
                                    when (mode) {
                                        "voice" -> {
                                            // The local copy gives a stable non-null value for the
                                            // call; if no result exists, nothing is sent but the
                                            // dialog still closes.
                                            val vr = voiceResult
                                            if (vr != null) {
                                                // The file is not deleted on this path, so it is
                                                // left to the callback; the voice duration is
                                                // narrowed from Long to Int milliseconds.
                                                onSendVoice(
                                                    vr.file,
                                                    vr.durationMs.toInt(),
                                                    vr.waveform
                                                )
                                            }
                                        }
                                        "circle" -> {
                                            val cr = circleResult
                                            if (cr != null) {
                                                onSendCircle(cr.first, cr.second)
                                            }
                                        }
                                        else -> Unit
                                    }
                                    if (mode == "circle") {
                                        // Unbinding happens after the callback, so the circle file
                                        // is handed over before the camera is released.
                                        videoRecorder.unbind()
                                    }
                                    onDismiss()
                                }
                            )
                        }

                        is Phase.TooShort -> {
                            // Restart clears the short file and reuses the start effect through
                            // sessionEpoch without closing the dialog.
                            TooShortPhaseUi(
                                onRestart = {
                                    tooShortFile?.delete()
                                    tooShortFile = null
                                    if (mode == "circle") {
                                        // The camera is released here; the start effect binds it
                                        // again when sessionEpoch changes.
                                        videoRecorder.unbind()
                                    }
                                    // Новый заход без закрытия
                                    sessionEpoch = sessionEpoch + 1
                                },
                                onDelete = {
                                    tooShortFile?.delete()
                                    if (mode == "circle") {
                                        videoRecorder.unbind()
                                    }
                                    onDismiss()
                                }
                            )
                        }

                        is Phase.Failed -> {
                            // No recording file exists in this phase, so closing only releases the
                            // camera in circle mode.
                            FailedPhaseUi(
                                message = p.message,
                                onClose = {
                                    if (mode == "circle") {
                                        videoRecorder.unbind()
                                    }
                                    onDismiss()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
