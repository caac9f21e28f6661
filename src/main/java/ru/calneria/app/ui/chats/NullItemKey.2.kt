package ru.calneria.app.ui.chats

/**
 * Gives every item a null key, whatever the item is.
 */
private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
