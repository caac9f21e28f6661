/*
 * Shows a task's status in small label type, with 6 dp of padding at the sides and 2 dp above and
 * below.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TaskStatusText(task: TaskItem) {
    Text(
        task.status,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
