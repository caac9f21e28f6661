/*
 * Adapts a two-argument forward handler into a no-argument callback by fixing the chat id and the
 * message id.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.MessageItem

internal class ForwardMessageMenuAction(
    private val onForwardMessage: (String, String) -> Unit,
    private val chatId: String,
    private val msg: MessageItem,
) : () -> Unit {
    override fun invoke() {
        onForwardMessage(chatId, msg.id)
    }
}
