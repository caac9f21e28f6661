package ru.calneria.app.ui.calls

import ru.calneria.app.util.DebugLog
import kotlin.collections.ArrayDeque

/**
 * Адаптивный контроллер аудио-тира (Opus 16/24/32 kbps) с гистерезисом, по образцу [VideoAdaptive].
 *
 * Финальный тир = min(serverTier, localTier). Локальный тир — по длительности отправки кадров и
 * по доле потерь за последние тики.
 */
class AdaptiveBitrate {

    @Volatile private var serverTier: Tier = Tier.HIGH
    @Volatile var localTier: Tier = Tier.HIGH

    private val recentSendNanos: ArrayDeque<Long> = ArrayDeque(WINDOW_SIZE)
    private val recentLoss: ArrayDeque<Double> = ArrayDeque(LOSS_WINDOW)

    private var finalTier: Tier = Tier.HIGH
    private var lastChangeMs: Long = 0L

    /** Тир по кадру 0x05 от сервера. */
    fun setServerTier(t: Tier) {
        serverTier = t
    }

    @Synchronized
    fun recordSend(nanos: Long) {
        if (recentSendNanos.size >= WINDOW_SIZE) recentSendNanos.removeFirst()
        recentSendNanos.addLast(nanos)
    }

    /** Доля потерь за один тик (0..1). */
    @Synchronized
    fun recordLoss(ratio: Double) {
        if (recentLoss.size >= LOSS_WINDOW) recentLoss.removeFirst()
        recentLoss.addLast(ratio)
    }

    /** Раз в [REANCHOR_TICKS] тиков окна очищаются, чтобы старые замеры не держали тир внизу. */
    @Synchronized
    fun reanchor(uptimeSeconds: Long, activePeers: Int) {
        if (uptimeSeconds % REANCHOR_TICKS == 0L) {
            recentSendNanos.clear()
            recentLoss.clear()
        }
    }

    /** Снимок окна отправок; null, пока замеров нет. */
    @Synchronized
    fun getMetricsSnapshot(): List<Long>? = recentSendNanos.toList().takeIf { it.isNotEmpty() }

    /** Локальный тир по окну отправок и потерь. */
    @Synchronized
    fun localTierFromSamples(): Tier {
        val loss = if (recentLoss.isEmpty()) 0.0 else recentLoss.average()
        val p95Ms = if (recentSendNanos.size < WINDOW_MIN_SAMPLES) 0.0 else {
            val sorted = recentSendNanos.sorted()
            sorted[(sorted.size * 95 / 100).coerceAtMost(sorted.size - 1)] / 1_000_000.0
        }
        if (loss > 0.15 || p95Ms > 200.0) return Tier.SPARSE
        if (loss > 0.05 || p95Ms > 100.0) return Tier.MIDDLE
        return Tier.HIGH
    }

    /** Новый тир, если он отличается от прошлого финального и гистерезис прошёл, иначе null. */
    @Synchronized
    fun evaluate(nowMs: Long): Tier? {
        localTier = localTierFromSamples()
        val proposed = serverTier.min(localTier)
        if (proposed == finalTier) return null
        if (lastChangeMs != 0L && (nowMs - lastChangeMs) < HYSTERESIS_MS) return null
        DebugLog.add(TAG, "tier change: $finalTier → $proposed (server=$serverTier local=$localTier)")
        finalTier = proposed
        lastChangeMs = nowMs
        return proposed
    }

    @Synchronized
    fun currentTier(): Tier = finalTier

    companion object {
        private const val TAG = "AdaptiveBitrate"
        const val WINDOW_SIZE = 100
        const val WINDOW_MIN_SAMPLES = 25
        const val LOSS_WINDOW = 10
        const val REANCHOR_TICKS = 120L
        const val HYSTERESIS_MS = 5_000L
    }
}
