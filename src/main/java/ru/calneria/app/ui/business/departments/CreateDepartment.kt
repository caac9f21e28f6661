/*
 * Creates a named department under a parent held in Compose state, then toasts a confirmation or
 * the model's error message.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun createDepartment(
    model: DepartmentsViewModel,
    name: String,
    parentState: MutableState<String>,
    ctx: Context
) {
    // The parent is read once, before the suspending call starts.
    val parent = parentState.value
    model.create(parent, name).fold(
        onSuccess = { showToast(ctx, "Создан") },
        onFailure = { showToast(ctx, model.userMessage(it)) }
    )
}
