/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package ru.calneria.app.ui.business

/**
 * ContentType для LazyList items.
 */
internal class BusinessScreenItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
