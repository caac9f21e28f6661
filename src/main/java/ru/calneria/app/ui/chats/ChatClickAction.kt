package ru.calneria.app.ui.chats

// Lambda class for chat item click
class ChatClickAction(
    private val onChatClick: (ChatSearchHit) -> Unit,
    private val chat: ChatSearchHit
) : () -> Unit {
    /**
     * Passes the captured chat, so each row reports its own hit.
     */
    override fun invoke() { onChatClick(chat) }
}
