package ru.calneria.app.ui.chats

// Lambda class for message item click
class MessageClickAction(
    private val onMessageClick: (MessageSearchHit) -> Unit,
    private val message: MessageSearchHit
) : () -> Unit {
    /**
     * Forwards the captured message, so each row reports its own hit.
     */
    override fun invoke() { onMessageClick(message) }
}
