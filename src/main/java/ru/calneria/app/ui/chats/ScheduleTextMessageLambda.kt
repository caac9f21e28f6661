/*
 * Schedules a text message through ApiEndpoints, then clears the model's schedule error or stores
 * the failure message there, and calls the matching callback.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

// Lambda body of ChatViewModel.scheduleTextMessage
suspend fun scheduleTextMessageRequest(
    chatId: String,
    text: String,
    iso: String,
    replyTo: String,
    model: ChatViewModel,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    try {
        ApiEndpoints.scheduleMessage(
            chatId = chatId,
            contentType = "text",
            text = text,
            mediaPayload = null,
            scheduledFor = iso,
            replyTo = replyTo,
        )
        model._scheduleError.value = null
        onSuccess()
    } catch (e: Exception) {
        // A null exception message becomes "unknown", so onError always gets text.
        val msg = e.message ?: "unknown"
        model._scheduleError.value = msg
        onError(msg)
    }
}
