/*
 * Label content showing the fixed role-name caption with default styling.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleNameLabel: @Composable () -> Unit = {
    Text("Название роли")
}
