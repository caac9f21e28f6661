/*
 * A function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.blogs.paid

object PaidItemsNullKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
