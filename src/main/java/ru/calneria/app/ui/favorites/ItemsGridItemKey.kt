/*
 * Turns a key function that takes an item into one that takes an index into items.
 */
package ru.calneria.app.ui.favorites

private class ItemsGridItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}
