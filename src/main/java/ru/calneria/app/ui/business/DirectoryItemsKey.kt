/*
 * Turns a per-item key function into one that takes a list index.
 */
package ru.calneria.app.ui.business

private fun <T> directoryItemsKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { it: Int -> key(items[it]) }
