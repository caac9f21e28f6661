/*
 * Fetches up to 10 admin log entries of the settings category for one chat through the transport
 * API.
 */
package ru.calneria.app.ui.chats.settings

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import ru.calneria.app.transport.TransportManager

/** Несколько последних записей журнала действий (settings). */
internal class AdminLogSummaryLoader(private val chatId: String) {
    /**
     * Null covers both a thrown error, including an entries value that is not an array of objects,
     * and a response with no entries key.
     */
    suspend fun load(): List<JsonObject>? = runCatching {
        val resp = TransportManager.api.chatAdminLogList(
            chatId = chatId,
            category = "settings", limit = 10,
        )
        resp["entries"]?.jsonArray?.map { it.jsonObject }
    }.getOrNull()
}
