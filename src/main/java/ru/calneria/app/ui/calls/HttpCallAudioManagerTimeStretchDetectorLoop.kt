package ru.calneria.app.ui.calls

import android.media.PlaybackParams
import kotlinx.coroutines.delay
import ru.calneria.app.CalneriaApp
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceCapabilities

// Time-stretch detector loop.
// The coroutine body runs while [isRunning] is true, time-stretch is allowed
// and it hasn't been marked broken yet.
//
// Algorithm, once per second:
//   actual = (jitter_avail_at_T0 - jitter_avail_at_Tplus1sec)
//   expected = 1000ms * (speed - 1.0)
//   if actual < expected / 2  → anomaly
//   3 consecutive anomalies → timeStretchBroken = true
//
// The detector logic is skipped when the speed is <= 1.01x — the trip
// criterion is not informative there.
internal suspend fun HttpCallAudioManager.timeStretchDetectorLoop() {
    var consecutiveAnomalies = 0
    while (isRunning.get() && timeStretchAllowed && !timeStretchBroken) {
        // Read the speed before the wait so the expected drain matches the rate in force at the
        // start of the window.
        val speedAtT0 = currentSpeed
        val availT0 = jitterAvailableMs()
        delay(1000L)
        // Skip detection at <= 1.01x — no meaningful signal.
        if (speedAtT0 <= 1.01f || currentSpeed <= 1.01f) {
            consecutiveAnomalies = 0
            continue
        }
        val availT1 = jitterAvailableMs()
        val actualDec = availT0 - availT1
        // At 1.25x, expectedDec is 250 ms. With integer halving, an actualDec below 125 ms counts
        // as an anomaly.
        val expectedDec = ((speedAtT0 - 1.0f) * 1000f).toInt()
        // Anomaly if actual decrement is less than half of the expected
        // decrement.
        if (actualDec < expectedDec / 2) {
            consecutiveAnomalies++
            DebugLog.add(
                "CallAudioEngine", "Phase 6 detector: anomaly #$consecutiveAnomalies speed=${"%.2f".format(speedAtT0)} expectedDec=${expectedDec}ms actualDec=${actualDec}ms (msBefore=$availT0 msAfter=$availT1)"
            )
            if (consecutiveAnomalies >= 3) {
                timeStretchBroken = true
                DebugLog.add(
                    "CallAudioEngine", "Phase 6 detector: 3 consecutive anomalies → timeStretchBroken=true, persisting to SharedPreferences, reverting tier-policy to 1.00x for rest of call"
                )
                // Persist the result.
                try {
                    // With no app context, nothing is persisted, but the in-memory flag stays set.
                    CalneriaApp.appContext?.let { ctx ->
                        DeviceCapabilities.markTimeStretchBroken(ctx, "in-call detector")
                    }
                } catch (e: Exception) {
                    DebugLog.add("CallAudioEngine", "markTimeStretchBroken threw: ${e.message}")
                }
                // Drop the rate to 1.00x for the remainder of this call.
                try {
                    audioTrack?.let { track ->
                        val params = PlaybackParams()
                        params.setSpeed(1.0f)
                        track.playbackParams = params
                    }
                    // Reached only if applying the params did not throw. With no track, the speed
                    // is still recorded as 1.0.
                    currentSpeed = 1.0f
                } catch (e: Exception) {
                    DebugLog.add("CallAudioEngine", "reset speed to 1.0 after detector trigger failed: ${e.message}")
                }
                return
            }
        } else {
            consecutiveAnomalies = 0
        }
    }
}
