/*
 * Keeps a composable that renders the fixed Russian title text for dismissing staff.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DismissStaffTitle: @Composable () -> Unit = @Composable {
    Text("Уволить сотрудника")
}
