/*
 * Returns null for every item, so no item gets its own key.
 */
package ru.calneria.app.ui.chats.topics

private object DeletedTabDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
