/*
 * Sends a push_unregister request carrying the device's deviceUid on the IO dispatcher, logs
 * either success or the failure message, and then calls reload on the shared devices and loaded
 * states whether or not the request succeeded.
 */
package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog

private suspend fun revokeDevice(
    device: PushDevice,
    devices: MutableState<List<PushDevice>>,
    loaded: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            val req = buildJsonObject { put("device_uid", device.deviceUid) }
            TransportManager.transport.sendRequest("push_unregister", req)
        }
        DebugLog.add("PUSH", "revoked device=${device.deviceUid.take(8)}...")
    } catch (e: Exception) {
        // Catching the exception here lets the reload below still run after a failed request.
        DebugLog.add("PUSH", "revoke failed: ${e.message}")
    }
    // Re-fetch list
    reload(devices, loaded)
}
