package ru.calneria.app.ui.chats

/**
 * A single stateless key function that returns null for every item.
 */
private data object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
