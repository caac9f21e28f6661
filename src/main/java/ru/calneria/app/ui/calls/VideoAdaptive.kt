package ru.calneria.app.ui.calls

import ru.calneria.app.util.DebugLog
import kotlin.collections.ArrayDeque

/**
 * Адаптивный контроллер видео-тира с гистерезисом.
 *
 * Финальный тир = min(serverTier, localTier). Гистерезис HYSTERESIS_MS защищает от дрожания
 * на пограничных значениях.
 *
 * Тут только решение "нужно ли сменить тир"; применение тира в этот класс не входит.
 */
class VideoAdaptive {

    // Тиры, выставляемые извне: serverTier — по данным сервера, localTier — по локальной
    // стоимости отправки кадров.
    @Volatile var serverTier: VideoTier = VideoTier.HIGH
    @Volatile var localTier: VideoTier = VideoTier.HIGH

    // Локальное окно по последним N отправкам кадра (в наносекундах). Тред-сейф.
    private val recentSendNanos: ArrayDeque<Long> = ArrayDeque(WINDOW_SIZE)

    private var finalTier: VideoTier = VideoTier.HIGH
    private var lastChangeMs: Long = 0L

    /** Зафиксировать duration одной отправки кадра. */
    @Synchronized
    fun recordSend(durationNanos: Long) {
        // Keeps at most WINDOW_SIZE newest samples; the oldest is dropped first.
        if (recentSendNanos.size >= WINDOW_SIZE) recentSendNanos.removeFirst()
        recentSendNanos.addLast(durationNanos)
    }

    /** Локальный тир по текущему окну отправок. < WINDOW_MIN_SAMPLES → HIGH. */
    @Synchronized
    fun localTierFromSamples(): VideoTier {
        if (recentSendNanos.size < WINDOW_MIN_SAMPLES) return VideoTier.HIGH
        val sorted = recentSendNanos.sorted()
        val mean = sorted.average()
        // With 60 samples the index is 57; with 20 it is 19, the maximum.
        val p95Index = (sorted.size * 95 / 100).coerceAtMost(sorted.size - 1)
        val p95 = sorted[p95Index].toDouble()
        val meanMs = mean / 1_000_000.0
        val p95Ms = p95 / 1_000_000.0
        // mean > 200 ms — отправка не успевает, упрощаем.
        if (meanMs > 200.0) return VideoTier.SPARSE
        if (p95Ms > 500.0) return VideoTier.SPARSE
        if (p95Ms > 250.0) return VideoTier.MIDDLE
        return VideoTier.HIGH
    }

    /** Возвращает новый тир, если он отличается от прошлого финального и гистерезис прошёл, иначе null. */
    @Synchronized
    fun evaluate(nowMs: Long): VideoTier? {
        // OFF is lowest by ordinal, so either side set to OFF turns video off.
        val proposed = serverTier.min(localTier)
        if (proposed == finalTier) return null
        // Любая смена — не раньше чем через HYSTERESIS_MS после прошлой, чтобы не было пинг-понга на грани.
        if (lastChangeMs != 0L && (nowMs - lastChangeMs) < HYSTERESIS_MS) return null
        DebugLog.add(TAG, "tier change: $finalTier → $proposed (server=$serverTier local=$localTier)")
        finalTier = proposed
        lastChangeMs = nowMs
        return proposed
    }

    @Synchronized
    fun currentTier(): VideoTier = finalTier

    companion object {
        private const val TAG = "VideoAdaptive"
        const val WINDOW_SIZE = 60
        const val WINDOW_MIN_SAMPLES = 20
        const val HYSTERESIS_MS = 20_000L
    }
}
