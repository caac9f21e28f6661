/*
 * Renames a department by id through the view model, then toasts a confirmation or the model's
 * error message.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context

internal suspend fun renameDepartment(
    model: DepartmentsViewModel,
    target: DepartmentItem,
    name: String,
    ctx: Context
) {
    model.rename(target.id, name).fold(
        onSuccess = { showToast(ctx, "Сохранено") },
        onFailure = { showToast(ctx, model.userMessage(it)) }
    )
}
