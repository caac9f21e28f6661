/*
 * Turns a per-item key function into a lookup by list index.
 */
package ru.calneria.app.ui.chats.admin

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
