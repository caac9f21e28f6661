/*
 * Steers the audio track's playback speed toward the target from selectSpeedAndMaybeDrop, falls
 * back to 1.0x when a speed is rejected, and periodically reports the jitter backlog.
 */
package ru.calneria.app.ui.calls

import android.media.PlaybackParams

import kotlinx.coroutines.delay

import ru.calneria.app.util.DebugLog

internal suspend fun HttpCallAudioManager.runTierPolicyLoopBody() {
    // Tick period is 50 ms; every 20th tick logs the jitter buffer state.
    // Playback speed is only touched when it moves by more than 0.02.
    var logTick = 0
    while (isRunning.get()) {
        delay(50L)
        val target = selectSpeedAndMaybeDrop()
        val old = currentSpeed
        // With currentSpeed at 1.00, a target of 1.01 is ignored while 1.05 is applied, so small
        // wobbles do not reissue PlaybackParams.
        if (Math.abs(target - old) > 0.02f) {
            try {
                audioTrack?.let { track ->
                    val params = PlaybackParams()
                    params.speed = target
                    track.playbackParams = params
                }
                // currentSpeed is updated even when audioTrack is null, so the next comparison is
                // made against the new target.
                currentSpeed = target
                DebugLog.add(
                    "CallAudioEngine",
                    "jitter speed ${"%.2f".format(old)} → ${"%.2f".format(target)} " +
                        "backlog=${jitterAvailableMs()}ms",
                )
            } catch (e: Exception) {
                DebugLog.add("CallAudioEngine", "setPlaybackParams failed: ${e.message} — pinning 1.00x")
                try {
                    audioTrack?.let { track ->
                        val params = PlaybackParams()
                        params.speed = 1.0f
                        track.playbackParams = params
                    }
                } catch (_: Exception) { /* nothing more we can do */ }
                // Recording 1.0 makes the next tick compare against the pinned speed, so a target
                // that still differs is tried again.
                currentSpeed = 1.0f
            }
        }
        logTick++
        if (logTick % 20 == 0) {
            val avail = jitterAvailableMs()
            // A zero or negative backlog suppresses the periodic line.
            if (avail > 0) {
                DebugLog.add(
                    "CallAudioEngine",
                    "jitter buffer=${avail}ms speed=${"%.2f".format(currentSpeed)}",
                )
            }
        }
    }
}
