/*
 * Holds everything one task deletion needs and runs it through invoke, which launches
 * deleteTaskAction in the stored scope without waiting for it.
 */
package ru.calneria.app.ui.business

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteTaskClick(
    private val scope: CoroutineScope,
    private val task: TaskItem,
    private val context: Context,
    private val orgId: String,
    private val isLoading: MutableState<Boolean>,
    private val tasks: MutableState<List<TaskItem>>
) {
    /**
     * Repeated calls launch separate coroutines.
     */
    operator fun invoke() { scope.launch { deleteTaskAction(task, context, scope, orgId, isLoading, tasks) } }
}
