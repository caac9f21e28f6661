package ru.calneria.app.ui.chats.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

import ru.calneria.app.transport.TransportManager

// Fetch invite links for the chat; any failure (network or unexpected JSON
// shape) yields null.
internal suspend fun fetchInviteLinks(chatId: String): List<JsonObject>? = withContext(Dispatchers.IO) {
    runCatching {
        val resp = TransportManager.api.inviteLinkList(chatId)
        // A missing "links" key gives null, same as a failure; any array element that is not an
        // object throws and also becomes null.
        resp["links"]?.jsonArray?.map { it.jsonObject }
    }.getOrNull()
}
