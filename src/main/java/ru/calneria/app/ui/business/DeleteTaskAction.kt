/*
 * Deletes a task through the transport API, reloads the list, and shows a short toast if either
 * step throws.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal suspend fun deleteTaskAction(
    task: TaskItem,
    context: Context,
    scope: CoroutineScope,
    orgId: String,
    isLoading: MutableState<Boolean>,
    tasks: MutableState<List<TaskItem>>
) {
    try {
        TransportManager.api.deleteTask(task.id)
        // Skipped when the delete call throws, and the toast shows instead.
        loadTasks(scope, orgId, isLoading, tasks, context)
    } catch (_: Exception) {
        Toast.makeText(context, "Ошибка", Toast.LENGTH_SHORT).show()
    }
}
