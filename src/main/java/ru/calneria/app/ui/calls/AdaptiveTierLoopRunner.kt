/*
 * Once a second while running, recomputes the local tier from samples, evaluates the adaptive
 * state at wall-clock time and applies the resulting tier.
 */
package ru.calneria.app.ui.calls

import kotlinx.coroutines.delay

internal suspend fun HttpCallAudioManager.runAdaptiveTierLoop() {
    // 1 Hz tick; does nothing while `adaptive` is null.
    while (isRunning.get()) {
        delay(1_000L)
        val adaptive = adaptive ?: continue
        adaptive.localTier = adaptive.localTierFromSamples()
        val newTier = adaptive.evaluate(System.currentTimeMillis())
        applyTierIfChanged(newTier)
    }
}
