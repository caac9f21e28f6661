/*
 * Turns a per-chat contentType function into an index-based one by reading items[index].
 */
package ru.calneria.app.ui.chats

// Lambda class for contentType
class ChatsItemContentType(
    private val contentType: (ChatSearchHit) -> Any?,
    private val items: List<ChatSearchHit>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
