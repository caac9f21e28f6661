/*
 * Click handler that asks the view model to remove the captured chat by its id.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ChatItem

internal class RemoveChatAction(
    private val viewModel: ChatListViewModel,
    private val chat:      ChatItem
) : () -> Unit {

    override fun invoke() {
        viewModel.removeChat(chat.id)
    }
}
