package ru.calneria.app.ui.chats

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type. The index must be within items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
