/*
 * Assigns roleId to user uid in chatId when assign is true and unassigns it otherwise, through
 * ApiEndpoints.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

suspend fun updateRoleAssignment(
    assign: Boolean,
    chatId: String,
    uid: String,
    roleId: String,
) {
    if (assign) {
        ApiEndpoints.chatRoleAssign(chatId = chatId, userId = uid, roleId = roleId)
    } else {
        ApiEndpoints.chatRoleUnassign(chatId = chatId, userId = uid, roleId = roleId)
    }
}
