/*
 * Shows the text "Расширенные" (advanced) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda6: @Composable () -> Unit = {
    Text(
      text = "Расширенные",
    )
}
