/*
 * Draws the fixed title of the employees tab inside a column, with 8dp of padding on every side.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalyticsModuleKt21 {
    @Composable
    fun ColumnScope.EmployeesTabTitle() {
        // Padding is on the text itself, so it adds 16dp to both the width and the height.
        Text(text = "Сотрудники", modifier = Modifier.padding(8.dp))
    }
}
