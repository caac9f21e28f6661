package ru.calneria.app.ui.chats.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

import ru.calneria.app.transport.TransportManager

// Fetch all pending join requests for a chat; any failure yields null.
internal suspend fun fetchPendingJoinRequests(chatId: String): List<JsonObject>? = withContext(Dispatchers.IO) {
    runCatching {
        val resp = TransportManager.api.joinRequestList(chatId, "pending")
        // Only requests in the "pending" state are asked for; a missing "requests" key yields
        // null, not an empty list.
        resp["requests"]?.jsonArray?.map { it.jsonObject }
    }.getOrNull()
}
