/*
 * Moves an employee out of the given department into another one, showing a short toast only when
 * the move fails.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context
import android.widget.Toast

internal suspend fun departmentDetailsSheetMoveEmployee(vm: DepartmentsViewModel, dep: DepartmentItem, toId: String, uid: String, ctx: Context) {
    vm.moveEmployee(uid, dep.id, toId, false)
        .onFailure { Toast.makeText(ctx, vm.userMessage(it), Toast.LENGTH_SHORT).show() }
}
