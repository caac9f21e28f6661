/*
 * Archives a department through the view model, then toasts a fixed confirmation or the model's
 * user-facing error text.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context

internal suspend fun archiveDepartment(model: DepartmentsViewModel, item: DepartmentItem, ctx: Context) {
    model.archive(item.id).fold(
        onSuccess = { showToast(ctx, "Архивирован") },
        onFailure = { showToast(ctx, model.userMessage(it)) }
    )
}
