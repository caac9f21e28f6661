/*
 * Keeps a composable that renders the fixed Russian title text for inviting staff.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val InviteStaffTitle: @Composable () -> Unit = @Composable {
    Text("Пригласить сотрудника")
}
