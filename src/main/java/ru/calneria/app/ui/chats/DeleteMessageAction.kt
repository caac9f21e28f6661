/*
 * Binds one message and its chat into a no-argument callback that asks ChatViewModel to delete it.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.MessageItem

internal class DeleteMessageAction(
    private val viewModel: ChatViewModel,
    private val chatId: String,
    private val msg: MessageItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteMessage(chatId, msg.id)
    }
}
