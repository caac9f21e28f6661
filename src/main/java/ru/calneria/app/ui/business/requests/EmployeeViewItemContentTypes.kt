/*
 * Turns a list index into that item's content type by passing the item to contentType.
 */
package ru.calneria.app.ui.business.requests

class EmployeeViewItemContentTypes(private val contentType: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
