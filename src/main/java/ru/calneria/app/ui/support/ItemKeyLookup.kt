/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package ru.calneria.app.ui.support

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
