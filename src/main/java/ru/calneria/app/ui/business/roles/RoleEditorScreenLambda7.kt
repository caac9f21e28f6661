/*
 * Shows the label "Наследовать от роли" (inherit from role) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda7: @Composable () -> Unit = {
    Text(
      text = "Наследовать от роли",
    )
}
