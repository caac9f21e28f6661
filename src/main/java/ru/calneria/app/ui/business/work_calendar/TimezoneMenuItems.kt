/*
 * Lists each TIMEZONES entry that contains the current field text, ignoring case. Picking an entry
 * stores its exact text and closes the menu.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.TimezoneMenuItems(
    timezone: MutableState<String>,
    tzMenuOpen: MutableState<Boolean>
) {
    // An empty field text matches every entry. Typing "mos" keeps any entry containing "Mos" or
    // "MOS".
    TIMEZONES
        .filter { it.contains(timezone.value, ignoreCase = true) }
        .forEach { tz ->
            DropdownMenuItem(
                text = { TimezoneItemText(tz) },
                onClick = {
                    timezone.value = tz
                    tzMenuOpen.value = false
                }
            )
        }
}
