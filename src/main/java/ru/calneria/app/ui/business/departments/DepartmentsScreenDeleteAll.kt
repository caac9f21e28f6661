/*
 * Deletes the target department with no reassignment target, then toasts the view model's error
 * message or a confirmation.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context

internal suspend fun departmentsScreenDeleteAll(
    vm: DepartmentsViewModel,
    target: DepartmentItem,
    ctx: Context,
) {
    // Delete without reassigning to another parent.
    vm.delete(target.id, null)
        .onFailure { departmentsScreenToast(ctx, vm.userMessage(it)) }
        .onSuccess { departmentsScreenToast(ctx, "Удалён") }
}
