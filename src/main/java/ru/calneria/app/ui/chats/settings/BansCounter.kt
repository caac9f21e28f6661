/*
 * Counts a chat's ban-list entries, returning null when the listChatBans call throws.
 */
package ru.calneria.app.ui.chats.settings

import ru.calneria.app.data.api.ApiEndpoints

/** Количество записей бан-листа (listChatBans). */
internal class BansCounter(private val chatId: String) {
    suspend fun count(): Int? = runCatching { ApiEndpoints.listChatBans(chatId).size }.getOrNull()
}
