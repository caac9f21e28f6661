/*
 * Adds an employee to the target department and reports both outcomes by toast.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context

internal suspend fun departmentsScreenAddEmployee(
    vm: DepartmentsViewModel,
    target: DepartmentItem,
    uid: String,
    ctx: Context,
) {
    // On failure the view model's message is shown, otherwise a fixed confirmation.
    vm.addEmployee(target.id, uid, false, "")
        .onFailure { departmentsScreenToast(ctx, vm.userMessage(it)) }
        .onSuccess { departmentsScreenToast(ctx, "Добавлен") }
}
