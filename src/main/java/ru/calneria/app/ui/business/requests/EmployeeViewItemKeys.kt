/*
 * Turns a list index into that item's key by passing the item to key.
 */
package ru.calneria.app.ui.business.requests

class EmployeeViewItemKeys(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
