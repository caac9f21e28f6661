/*
 * Removes the target from the chat through the API; exceptions reach the caller.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

class RemoveChatMemberAction(
    private val chatId: String,
    private val target: String,
) {
    suspend fun execute() {
        ApiEndpoints.removeChatMember(chatId, target)
    }
}
