package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

// Lambda body of ChatViewModel.sendMessage
suspend fun sendMessageRequest(chatId: String) {
    // The whole body is this one call, and any exception it throws reaches the caller.
    ApiEndpoints.clearTyping(chatId)
}
