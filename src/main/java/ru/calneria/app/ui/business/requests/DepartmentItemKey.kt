package ru.calneria.app.ui.business.requests

/**
 * Applies the key function to the item at an index.
 */
class DepartmentItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
