package ru.calneria.app.ui.chats

// Lambda class for messages item contentType
class MessagesItemContentType(
    private val contentType: (MessageSearchHit) -> Any?,
    private val items: List<MessageSearchHit>
) : (Int) -> Any? {
    /**
     * Reads from the same items list that the message key lookup indexes.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
