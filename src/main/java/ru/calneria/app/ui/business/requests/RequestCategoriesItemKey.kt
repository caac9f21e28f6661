/*
 * Wraps key as an index lookup; each index must be within items.
 */
package ru.calneria.app.ui.business.requests

private fun <T> requestCategoriesItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any {
    return { i -> key(items[i]) }
}
