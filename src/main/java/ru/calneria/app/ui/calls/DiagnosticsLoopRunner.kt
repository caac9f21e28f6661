package ru.calneria.app.ui.calls

import kotlinx.coroutines.delay

import ru.calneria.app.util.DebugLog

internal suspend fun HttpCallAudioManager.runDiagnosticsLoop() {
    // Once a second, log and reset the traffic counters together with
    // the recorder/track state and the mute flag.
    while (isRunning.get()) {
        delay(1_000L)
        // getAndSet zeroes each counter atomically, so increments arriving during logging count
        // toward the next window and are never lost.
        val sb = sentBytes.getAndSet(0L)
        val sf = sentFrames.getAndSet(0L)
        val rb = recvBytes.getAndSet(0L)
        val rf = recvFrames.getAndSet(0L)
        val recState = audioRecord?.recordingState
        val trState = audioTrack?.playState
        val muteState = isMuted.get()
        DebugLog.add(
            "CallAudioEngine",
            "DIAG sent=${sf}f/${sb}b recv=${rf}f/${rb}b " +
                "recState=$recState trState=$trState muted=$muteState",
        )
    }
}
