/*
 * Marks a chat as read on the server and silently ignores any exception.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun markAsRead(
    chatId: String
) {
    try {
        ApiEndpoints.markChatRead(chatId)
    } catch (e: Exception) {
    }
}
