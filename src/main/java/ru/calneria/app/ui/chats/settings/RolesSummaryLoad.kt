/*
 * Fetches the chat's role list and returns null instead of throwing when the request fails.
 */
package ru.calneria.app.ui.chats.settings

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo

internal suspend fun rolesSummaryLoad(
    chatId: String,
): List<ChatRoleInfo>? {
    return runCatching { ApiEndpoints.chatRolesList(chatId) }.getOrNull()
}
