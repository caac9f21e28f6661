/*
 * Starts the chat's event listener, suspends until cancelled, then always stops it in finally.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.awaitCancellation

internal suspend fun runChatEventListener(viewModel: ChatViewModel, chatId: String): Unit {
    viewModel.startEventListener(chatId)
    try {
        awaitCancellation()
    } finally {
        viewModel.stopEventListener()
    }
}
