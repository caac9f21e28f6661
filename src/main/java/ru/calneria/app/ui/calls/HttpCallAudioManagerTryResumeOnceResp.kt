package ru.calneria.app.ui.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import ru.calneria.app.transport.TransportManager

// Block run by tryResumeOnce to ask the server to reconnect the given call.
internal fun tryResumeOnceResp(callId: String): suspend CoroutineScope.() -> JsonObject = {
    TransportManager.api.requestCallReconnect(callId)
}
