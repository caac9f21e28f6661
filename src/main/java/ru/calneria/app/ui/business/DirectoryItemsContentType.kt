/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package ru.calneria.app.ui.business

private fun <T> directoryItemsContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { it: Int -> contentType(items[it]) }
