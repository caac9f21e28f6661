package ru.calneria.app.ui.calls

import kotlinx.coroutines.delay
import ru.calneria.app.transport.DataPlaneClient
import ru.calneria.app.util.DebugLog

/**
 * Sends empty 100-byte frames on track 2 every 200 ms while the client stays connected.
 */
internal suspend fun runStubSender(client: DataPlaneClient) {
    DebugLog.add("CALL-VM", "[DP] stub sender started")
    // The connection state is checked only once per 200 ms cycle.
    while (client.isConnected) {
        try {
            client.sendFrame(2, ByteArray(100))
        } catch (_: Exception) {
            // A send failure stops the loop even if the client still reports connected.
            break
        }
        delay(200)
    }
    DebugLog.add("CALL-VM", "[DP] stub sender stopped")
}
