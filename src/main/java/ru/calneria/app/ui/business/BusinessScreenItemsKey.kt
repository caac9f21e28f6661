/*
 * Turns an item-based key function into an index-based one; each key comes from items[index].
 */
package ru.calneria.app.ui.business

/**
 * Key для LazyList items.
 */
internal class BusinessScreenItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
