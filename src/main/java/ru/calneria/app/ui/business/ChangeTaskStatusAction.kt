/*
 * Sets a task's status through the transport API, then reloads the task list into the given
 * states.
 */
package ru.calneria.app.ui.business

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal suspend fun changeTaskStatusAction(
    task: TaskItem,
    status: String,
    scope: CoroutineScope,
    orgId: String,
    isLoading: MutableState<Boolean>,
    tasks: MutableState<List<TaskItem>>
) {
    try {
        TransportManager.api.changeTaskStatus(task.id, status)
        // Runs only after the status call returns without throwing.
        loadTasks(scope, orgId, isLoading, tasks)
    } catch (_: Exception) {}
}
