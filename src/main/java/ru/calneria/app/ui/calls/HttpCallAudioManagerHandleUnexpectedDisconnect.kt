package ru.calneria.app.ui.calls

import kotlinx.coroutines.delay

import ru.calneria.app.util.DebugLog

/**
 * Retries RESUME every ~2s for up to 30s.
 * Sets [ReconnectStatus.Connected] once RESUME succeeds, or
 * [ReconnectStatus.Lost] and calls onReconnectGiveUp when the
 * window expires.
 *
 * Invariant: if RESUME fails BEFORE the 30s grace expires, CallViewModel
 * MUST NOT be called. Only on expiry does teardown happen.
 */
private suspend fun HttpCallAudioManager.handleUnexpectedDisconnect(
    cid: String,
    host: String,
) {
    // The deadline is fixed once, so slow attempts eat into the 30s window.
    val deadline = System.currentTimeMillis() + 30000L
    var attempt = 0
    // If isRunning turns false, this also falls through to Lost and onReconnectGiveUp.
    while (System.currentTimeMillis() < deadline && isRunning.get()) {
        attempt++
        DebugLog.add("CallAudioEngine", "RESUME attempt #$attempt (remaining ${deadline - System.currentTimeMillis()}ms)")
        val success = try {
            tryResumeOnce(cid, host)
        } catch (e: Exception) {
            DebugLog.add("CallAudioEngine", "RESUME attempt #$attempt failed: ${e.message}")
            // A throwing attempt counts as a failure and retrying continues.
            false
        }
        if (success) {
            DebugLog.add("CallAudioEngine", "RESUME succeeded on attempt #$attempt — back to Connected")
            _reconnectStatus.value = ReconnectStatus.Connected
            return
        }
        // Sleep between attempts, but never past the deadline.
        val sleepFor = minOf(2000L, deadline - System.currentTimeMillis())
        // With 1500ms left, it sleeps 1500ms and the loop check then exits.
        if (sleepFor > 0) delay(sleepFor)
    }
    DebugLog.add("CallAudioEngine", "RESUME grace 30s expired — Lost, notifying CallViewModel")
    _reconnectStatus.value = ReconnectStatus.Lost
    // A throwing callback is only logged, and Lost stays set.
    try { onReconnectGiveUp?.invoke() } catch (e: Exception) {
        DebugLog.add("CallAudioEngine", "onReconnectGiveUp threw: ${e.message}")
    }
}
