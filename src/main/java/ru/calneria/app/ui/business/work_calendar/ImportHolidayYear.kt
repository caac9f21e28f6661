/*
 * Imports a year's holidays through the view model and shows a toast with the result. importOpen
 * is cleared only on success, so it stays true after a failure.
 */
package ru.calneria.app.ui.business.work_calendar

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun importHolidayYear(
    vm: WorkCalendarViewModel,
    year: Int,
    ctx: Context,
    importOpen: MutableState<Boolean>,
) {
    vm.importYear(year)
        .onSuccess {
            showToast(ctx, "Импортировано: $it")
            importOpen.value = false
        }
        .onFailure { showToast(ctx, vm.userMessage(it)) }
}
