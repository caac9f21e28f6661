/*
 * Counts a chat's mute-list entries; any exception from listChatMutes becomes null rather than
 * zero.
 */
package ru.calneria.app.ui.chats.settings

import ru.calneria.app.data.api.ApiEndpoints

/** Количество записей мут-листа (listChatMutes). */
internal class MutesCounter(private val chatId: String) {
    suspend fun count(): Int? = runCatching { ApiEndpoints.listChatMutes(chatId).size }.getOrNull()
}
