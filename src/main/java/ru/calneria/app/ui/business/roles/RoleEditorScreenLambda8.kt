/*
 * Shows the text "— нет —" (none) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda8: @Composable () -> Unit = {
    Text(
      text = "— нет —",
    )
}
