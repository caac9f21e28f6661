package ru.calneria.app.ui.chats

// Lambda class for messages item key
class MessagesItemKey(
    private val key: (MessageSearchHit) -> Any,
    private val items: List<MessageSearchHit>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
