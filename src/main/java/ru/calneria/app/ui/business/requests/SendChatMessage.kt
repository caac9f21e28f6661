/*
 * Sends a text message to a request's chat and then reloads it, putting failures in _error.
 */
package ru.calneria.app.ui.business.requests

import ru.calneria.app.transport.TransportManager

private suspend fun RequestsViewModel.sendChatMessage(requestId: String, text: String) {
    try {
        TransportManager.api.reqChatSend(requestId, text)
        loadMessages(requestId)
    } catch (e: Exception) {
        _error.value = e.message
    }
}
