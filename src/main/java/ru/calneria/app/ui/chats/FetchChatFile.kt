package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonObject
import ru.calneria.app.transport.TransportManager

/** Delegate helper: fetches a chat-file JSON response from the active transport. */
private suspend fun fetchChatFile(mediaId: String): JsonObject {
    // Uses whichever transport TransportManager.api points to at call time.
    return TransportManager.api.getChatFile(mediaId)
}
