package ru.calneria.app.ui.business.requests

/**
 * Gives the content type that the supplied function returns for the item at an index.
 */
class DepartmentContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
