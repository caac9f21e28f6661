package ru.calneria.app.ui.chats.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

import ru.calneria.app.transport.TransportManager

// Fetch the chat-members-with-nickname payload as a raw JsonObject.
internal suspend fun fetchChatMembers(cid: String): JsonObject = withContext(Dispatchers.IO) {
    // Unlike the list fetches, nothing is caught here: network or parsing errors propagate to the
    // caller.
    TransportManager.api.getChatMembersWithNickname(cid)
}
