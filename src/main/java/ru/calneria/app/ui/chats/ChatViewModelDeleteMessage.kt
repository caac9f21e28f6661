/*
 * Deletes a message on the server and, on success, removes every local message with that id;
 * failures are logged to both logs.
 */
package ru.calneria.app.ui.chats

import android.util.Log
import kotlinx.coroutines.flow.update
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.util.DebugLog

internal suspend fun ChatViewModel.deleteMessage(chatId: String, messageId: String) {
    try {
        ApiEndpoints.deleteMessage(chatId = chatId, messageId = messageId)
        Log.d("ChatViewModel", "deleteMessage OK")
        DebugLog.add("VM", "delete OK: $messageId")
        _messages.update { msgs -> msgs.filter { it.id != messageId } }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "deleteMessage FAILED: ${e.message}", e)
        DebugLog.add("VM", "delete FAIL: ${e.message}")
        // Publishes the exception message, which may be null, to _sendError for observers.
        _sendError.value = e.message
    }
}
