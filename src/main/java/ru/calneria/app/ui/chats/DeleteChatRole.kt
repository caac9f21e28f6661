/*
 * Deletes role targetId from chatId through ApiEndpoints.chatRoleDelete.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

suspend fun deleteChatRole(chatId: String, targetId: String) {
    ApiEndpoints.chatRoleDelete(chatId = chatId, roleId = targetId)
}
