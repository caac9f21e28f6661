package ru.calneria.app.ui.contacts

/**
 * Returns null for every item, so no item gets a key of its own.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
