/*
 * Wraps one message into a no-argument callback that calls ChatViewModel.hideMessageLocally with
 * only its id.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.MessageItem

internal class HideMessageAction(
    private val viewModel: ChatViewModel,
    private val msg: MessageItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.hideMessageLocally(msg.id)
    }
}
