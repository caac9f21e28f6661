/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package ru.calneria.app.ui.business.work_calendar

private fun <T> holidayItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? {
    return contentType.let { f ->
        { index -> f(items[index]) }
    }
}
