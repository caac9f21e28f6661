/*
 * Renders one holiday row in a lazy list, followed by a divider. The row shows the date and name,
 * whether the day is off or a moved workday, and a delete button. The button removes the entry
 * through the view model and reports the outcome in a toast.
 */
package ru.calneria.app.ui.business.work_calendar

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.HolidayListItem(
    items: List<WorkHolidayItem>,
    index: Int,
    scope: CoroutineScope,
    vm: WorkCalendarViewModel,
    ctx: Context,
) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    // A blank or whitespace-only name is replaced by a label chosen from isWorkday.
    ListItem(
        headlineContent = {
            Text("${item.date} — ${item.name.ifBlank { if (item.isWorkday) "Рабочий день" else "Праздник" }}")
        },
        supportingContent = {
            Text(
                if (item.isWorkday) "Перенесённый рабочий" else "Выходной",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        },
        trailingContent = {
            TextButton(
                onClick = {
                    scope.launch {
                        // The removal is launched in the caller's scope so the click handler
                        // returns at once. A failure's text comes from vm.userMessage, and success
                        // shows a fixed message.
                        vm.removeHoliday(item.id)
                            .onSuccess { showToast(ctx, "Удалено") }
                            .onFailure { showToast(ctx, vm.userMessage(it)) }
                    }
                },
            ) { Text("Удалить") }
        },
    )
    HorizontalDivider()
}
