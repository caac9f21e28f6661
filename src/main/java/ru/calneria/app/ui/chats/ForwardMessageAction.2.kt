package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.MessageItem

internal class ForwardMessageAction(
    private val onForwardMessage: (String, String) -> Unit,
    private val chatId: String,
    private val msg: MessageItem,
) : () -> Unit {
    override fun invoke() {
        // Passes the current chat id first, then the message id.
        onForwardMessage(chatId, msg.id)
    }
}
