/*
 * Maps a list index to a content type by applying `contentType` to the item at that index.
 */
package ru.calneria.app.ui.chats.admin

class ItemsContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (@JvmSuppressWildcards Int) -> @JvmSuppressWildcards Any? {
    override fun invoke(idx: Int): Any? {
        // An index outside `items` throws from `List.get`.
        return contentType(items[idx])
    }
}
