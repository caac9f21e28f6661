/*
 * Shows one timezone entry as plain text inside a menu item.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun TimezoneItemText(tz: String) {
    Text(tz)
}
