/*
 * Runs the chat-roles request on the IO dispatcher and returns its list; unlike the invite-link
 * and join-request fetches, errors reach the caller.
 */
package ru.calneria.app.ui.chats.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo

// Custom roles defined for the chat.
internal suspend fun fetchChatRoles(mainChatId: String): List<ChatRoleInfo> = withContext(Dispatchers.IO) {
    ApiEndpoints.chatRolesList(mainChatId)
}
