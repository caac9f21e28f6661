package ru.calneria.app.ui.folders

/**
 * The `key` lambda passed to lazy grid `items(...)`: maps an item index to the key
 * that [key] computes for that item.
 */
internal class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(item: Int): Any? = key(items[item])
}
