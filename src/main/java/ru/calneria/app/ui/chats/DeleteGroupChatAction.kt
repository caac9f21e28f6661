/*
 * Asks the API to delete a group chat; failures propagate to callers.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

suspend fun deleteGroupChatAction(chatId: String, password: String) {
    ApiEndpoints.deleteGroupChat(chatId, password)
}
