/*
 * Asks the transport API for a data token on the IO dispatcher, then passes the call id, transport
 * host, port and token to startInternal. A missing token or any thrown exception clears isRunning,
 * so loops gated on that flag stop.
 */
package ru.calneria.app.ui.calls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.CallCodec
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog

/**
 * Fetches a data token from the transport API and starts the media loops via [startInternal].
 */
internal suspend fun HttpCallAudioManager.requestTokenAndStart(callId: String, codec: CallCodec) {
    try {
        val resp = withContext(Dispatchers.IO) { TransportManager.api.requestDataToken(callId) }
        val token = resp["data_token"]?.jsonPrimitive?.contentOrNull ?: run {
            DebugLog.add("CallAudioEngine", "No data_token received")
            isRunning.set(false)
            return
        }
        // The port falls back to 9096 when the field is absent or is not an integer.
        val port = resp["data_plane_port"]?.jsonPrimitive?.intOrNull ?: 9096
        startInternal(callId, TransportManager.host, port, token, codec)
    } catch (e: Exception) {
        DebugLog.add("CallAudioEngine", "Audio start failed: ${e.message}")
        isRunning.set(false)
    }
}
