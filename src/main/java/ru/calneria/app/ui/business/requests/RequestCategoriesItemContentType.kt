/*
 * Wraps contentType as an index lookup; an out-of-range index throws.
 */
package ru.calneria.app.ui.business.requests

private fun <T> requestCategoriesItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? {
    return { i -> contentType(items[i]) }
}
