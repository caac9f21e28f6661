/*
 * Moves the target department under a new parent and toasts the result.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context

internal suspend fun departmentsScreenMove(
    newParentId: String,
    vm: DepartmentsViewModel,
    target: DepartmentItem,
    ctx: Context,
) {
    // An empty newParentId is sent as null rather than as an empty id.
    vm.move(target.id, newParentId.takeIf { it.isNotEmpty() })
        .onFailure { departmentsScreenToast(ctx, vm.userMessage(it)) }
        .onSuccess { departmentsScreenToast(ctx, "Перемещён") }
}
