package ru.calneria.app.ui.docs

// Turns an item content type selector into one that takes the item's index.
class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be inside items; the selector receives the item, not its index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
