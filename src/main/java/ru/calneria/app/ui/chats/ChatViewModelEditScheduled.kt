/*
 * Updates a scheduled message's text and time on the server, reloads the chat's scheduled list,
 * then calls onDone; exceptions from either call go to onError instead.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun ChatViewModel.editScheduled(
    scheduledId: String,
    newText: String,
    iso: String,
    chatId: String,
    onDone: () -> Unit,
    onError: (String) -> Unit,
) {
    try {
        ApiEndpoints.editScheduledMessage(scheduledId = scheduledId, newText = newText, newScheduledFor = iso)
        // Refresh scheduled list to reflect new values
        loadScheduledList(chatId)
        onDone()
    } catch (e: Exception) {
        onError(e.message ?: "unknown")
    }
}
