/*
 * Toggles pinning by the captured ChatItem's isPinned flag: pinned chats are unpinned by id,
 * others pinned.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ChatItem

internal class PinChatAction(
    private val chat:      ChatItem,
    private val viewModel: ChatListViewModel
) : () -> Unit {

    override fun invoke() {
        if (chat.isPinned) viewModel.unpinChat(chat.id)
        else viewModel.pinChat(chat.id)
    }
}
