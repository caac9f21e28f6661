/*
 * Cancels a scheduled message on the server and, only on success, drops it from the local list and
 * calls onDone.
 */
package ru.calneria.app.ui.chats

import android.util.Log
import kotlinx.serialization.json.JsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun ChatViewModel.cancelScheduled(
    scheduledId: String,
    onDone: () -> Unit,
) {
    try {
        ApiEndpoints.cancelScheduledMessage(scheduledId = scheduledId)
    } catch (e: Exception) {
        Log.w("ChatViewModel", "cancelScheduled: ${e.message}")
        return
    }
    try {
        // Entries whose id is missing or not a JSON primitive never match, so they are kept.
        _scheduledItems.value = _scheduledItems.value.filter {
            (it["id"] as? JsonPrimitive)?.content != scheduledId
        }
        onDone()
    } catch (e: Exception) {
        Log.w("ChatViewModel", "cancelScheduled: ${e.message}")
    }
}
