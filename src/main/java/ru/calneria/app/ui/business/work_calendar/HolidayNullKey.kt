/*
 * A key function that returns null for any input.
 */
package ru.calneria.app.ui.business.work_calendar

private val HolidayNullKey: (Any?) -> Nothing? = {
    null
}
