/*
 * Turns a per-chat content-type function into an index-based lambda that looks up the chat at that
 * index.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ChatItem

class ForwardMessageItemContentType(
    private val contentType: (ChatItem) -> Any?,
    private val items: List<ChatItem>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
