/*
 * Deletes the target department and toasts the view model's error message or a fixed confirmation.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context

internal suspend fun departmentsScreenDelete(
    reassignToParentId: String,
    vm: DepartmentsViewModel,
    target: DepartmentItem,
    ctx: Context,
) {
    // An empty reassignToParentId is sent as null rather than as an empty id.
    vm.delete(target.id, reassignToParentId.takeIf { it.isNotEmpty() })
        .onFailure { departmentsScreenToast(ctx, vm.userMessage(it)) }
        .onSuccess { departmentsScreenToast(ctx, "Удалён") }
}
