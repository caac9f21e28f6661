/*
 * Shows the text "Только своё" (only own) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda2: @Composable () -> Unit = {
    Text(
      text = "Только своё",
    )
}
