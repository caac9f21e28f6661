/*
 * Sets the shared importOpen flag to true when clicked. Nothing here resets it; importHolidayYear
 * clears it after a successful import.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.HolidaysImportButton(importOpen: MutableState<Boolean>) {
    TextButton(onClick = { importOpen.value = true }) {
        Text("Импорт года")
    }
}
