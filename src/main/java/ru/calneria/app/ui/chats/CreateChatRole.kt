/*
 * Passes a new role's fields to ApiEndpoints.chatRoleCreate and returns the ChatRoleInfo it
 * yields.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo

suspend fun createChatRole(
    chatId: String,
    name: String,
    color: String,
    emoji: String,
    title: String,
): ChatRoleInfo {
    // The emoji argument is sent as badgeEmoji.
    return ApiEndpoints.chatRoleCreate(
        chatId = chatId,
        name = name,
        color = color,
        badgeEmoji = emoji,
        title = title,
    )
}
