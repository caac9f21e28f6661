/*
 * Wraps one status change as a callable object, so a caller that cannot suspend can start it.
 */
package ru.calneria.app.ui.business

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChangeTaskStatusClick(
    private val scope: CoroutineScope,
    private val task: TaskItem,
    private val status: String,
    private val orgId: String,
    private val isLoading: MutableState<Boolean>,
    private val tasks: MutableState<List<TaskItem>>
) {
    /**
     * Each call launches a new coroutine in the stored scope and returns at once.
     */
    operator fun invoke() { scope.launch { changeTaskStatusAction(task, status, scope, orgId, isLoading, tasks) } }
}
