/*
 * A key function that returns null for any item it is given.
 */
package ru.calneria.app.ui.business.requests

internal object RequestListNullKey : (Any) -> Nothing? {
    /** @noinspection unused */
    override fun invoke(item: Any): Nothing? = null
}
