/*
 * Shows the label "Описание" (description) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda4: @Composable () -> Unit = {
    Text(
      text = "Описание",
    )
}
