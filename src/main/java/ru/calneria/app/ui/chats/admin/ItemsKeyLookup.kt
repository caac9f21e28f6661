/*
 * Maps a list index to a key by applying `key` to the item at that index; an out-of-range index
 * throws.
 */
package ru.calneria.app.ui.chats.admin

class ItemsKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (@JvmSuppressWildcards Int) -> @JvmSuppressWildcards Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
