/*
 * Turns an optional per-item key function into an index-based one, passing null through.
 */
package ru.calneria.app.ui.business.work_calendar

private fun <T> holidayItemKey(key: ((T) -> Any)?, items: List<T>): ((Int) -> Any)? {
    return if (key == null) null else { index -> key(items[index]) }
}
