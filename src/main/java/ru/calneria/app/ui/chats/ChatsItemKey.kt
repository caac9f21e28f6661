/*
 * Turns a per-chat key function into an index-based one for lazy list keys.
 */
package ru.calneria.app.ui.chats

// Lambda class for key
class ChatsItemKey(
    private val key: (ChatSearchHit) -> Any,
    private val items: List<ChatSearchHit>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
