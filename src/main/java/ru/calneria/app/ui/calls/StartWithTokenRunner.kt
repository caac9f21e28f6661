/*
 * Starts call audio and turns a start exception into a log entry and a cleared running flag
 * instead of rethrowing it.
 */
package ru.calneria.app.ui.calls

import ru.calneria.app.transport.CallCodec
import ru.calneria.app.util.DebugLog

internal suspend fun HttpCallAudioManager.runStartWithToken(
    callId: String,
    host: String,
    port: Int,
    token: String,
    codec: CallCodec,
) {
    try {
        startInternal(callId, host, port, token, codec)
    } catch (e: Exception) {
        DebugLog.add("CallAudioEngine", "Audio start failed: ${e.message}")
        // Clearing the flag lets the loops that poll isRunning stop at their next check.
        isRunning.set(false)
    }
}
