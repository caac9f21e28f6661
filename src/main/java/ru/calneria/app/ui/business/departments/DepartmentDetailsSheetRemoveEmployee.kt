/*
 * Removes an employee from the given department, showing the view model's user message in a short
 * toast on failure.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context
import android.widget.Toast

internal suspend fun departmentDetailsSheetRemoveEmployee(vm: DepartmentsViewModel, dep: DepartmentItem, uid: String, ctx: Context) {
    vm.removeEmployee(dep.id, uid)
        .onFailure { Toast.makeText(ctx, vm.userMessage(it), Toast.LENGTH_SHORT).show() }
}
