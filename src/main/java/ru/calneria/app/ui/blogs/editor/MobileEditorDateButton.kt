/*
 * Confirm button for a date picker dialog: when tapped, it copies the picked date into
 * pendingDateMillis, closes the date dialog and opens the time dialog only if a date was picked,
 * so time is always chosen after the date.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MobileEditorDateButton(
    private val state: DatePickerState,
    private val pendingDateMillis: MutableState<Long?>,
    private val scheduleDateDialog: MutableState<Boolean>,
    private val scheduleTimeDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember(state) {
                {
                    pendingDateMillis.value = state.selectedDateMillis
                    scheduleDateDialog.value = false
                    // With no date selected, both dialogs end up closed and pendingDateMillis
                    // holds null.
                    if (pendingDateMillis.value != null) {
                        scheduleTimeDialog.value = true
                    }
                }
            },
            content = { Text("OK") },
        )
    }
}
