/*
 * A key function that returns null for every item.
 */
package ru.calneria.app.ui.chats.paired

internal object DefaultItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
