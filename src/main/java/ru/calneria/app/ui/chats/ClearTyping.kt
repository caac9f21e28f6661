/*
 * Forwards a chat's clear-typing request to ApiEndpoints, with no catch here, so any exception
 * reaches the caller.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun clearTyping(chatId: String) {
    ApiEndpoints.clearTyping(chatId)
}
