/*
 * Makes an employee head of the given department; a failure reaches the user as a short toast.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context
import android.widget.Toast

internal suspend fun departmentDetailsSheetSetHead(vm: DepartmentsViewModel, dep: DepartmentItem, uid: String, ctx: Context) {
    vm.setHead(dep.id, uid, false)
        .onFailure { Toast.makeText(ctx, vm.userMessage(it), Toast.LENGTH_SHORT).show() }
}
