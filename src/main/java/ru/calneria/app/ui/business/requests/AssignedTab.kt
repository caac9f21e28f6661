/*
 * Renders the fixed tab label "Назначенные" (Assigned) as text padded by 12 dp on all sides,
 * within a column scope.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.AssignedTab() {
    Text("Назначенные", modifier = Modifier.padding(12.dp))
}
