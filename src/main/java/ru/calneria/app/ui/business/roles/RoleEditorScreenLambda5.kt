/*
 * Shows the heading "Готовые наборы" (ready-made sets) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda5: @Composable () -> Unit = {
    Text(
      text = "Готовые наборы",
    )
}
