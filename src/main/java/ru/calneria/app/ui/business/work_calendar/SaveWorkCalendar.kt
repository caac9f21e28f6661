/*
 * Collects the screen's current state into work calendar settings, saves them through the view
 * model and shows a short toast with the outcome.
 */
package ru.calneria.app.ui.business.work_calendar

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun saveWorkCalendar(
    model: WorkCalendarViewModel,
    sm: Int,
    em: Int,
    ls: Ref.ObjectRef<Int?>,
    le: Ref.ObjectRef<Int?>,
    enabled: MutableState<Boolean>,
    timezone: MutableState<String>,
    workdaysMask: MutableState<Int>,
    ctx: android.content.Context
) {
    val s = WorkCalendarSettings(
        enabled.value,
        timezone.value,
        workdaysMask.value,
        sm,
        em,
        ls.element,
        le.element
    )

    // save returns a Result, so only one of the next two lines shows a toast: either the fixed
    // success text or the view model's message for the exception.
    val r = model.save(s)
    if (r.isSuccess) toast(ctx, "Сохранено")
    r.exceptionOrNull()?.let { toast(ctx, model.userMessage(it)) }
}

private fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
