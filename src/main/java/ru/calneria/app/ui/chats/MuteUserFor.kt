/*
 * Mutes a user in a chat for durationSeconds; any exception reaches the caller.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun muteUserFor(chatId: String, uid: String, durationSeconds: Long) {
    ApiEndpoints.muteUserInChat(chatId, uid, durationSeconds)
}
