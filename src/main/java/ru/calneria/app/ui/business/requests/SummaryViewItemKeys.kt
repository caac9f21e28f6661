/*
 * Turns an index into the key computed for that item, typed as nullable Any.
 */
package ru.calneria.app.ui.business.requests

class SummaryViewItemKeys(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
