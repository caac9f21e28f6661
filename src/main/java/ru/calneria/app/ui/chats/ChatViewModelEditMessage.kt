/*
 * Edits a message's text on the server, then copies the new text into the matching local message
 * and increments _recomposeSignal; any failure sets _sendError instead.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.flow.update
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun ChatViewModel.editMessage(messageId: String, newText: String) {
    try {
        ApiEndpoints.editMessage(messageId = messageId, newText = newText)
        _messages.update { msgs ->
            msgs.map { if (it.id == messageId) it.copy(text = newText) else it }
        }
        _recomposeSignal.value += 1
    } catch (e: Exception) {
        _sendError.value = e.message
    }
}
