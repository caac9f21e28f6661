/*
 * Shows the label "Название роли" (role name) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda3: @Composable () -> Unit = {
    Text(
      text = "Название роли",
    )
}
