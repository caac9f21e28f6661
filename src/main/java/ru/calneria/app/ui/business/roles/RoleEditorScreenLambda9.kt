/*
 * Shows the text "Вся компания" (whole company) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda9: @Composable () -> Unit = {
    Text(
      text = "Вся компания",
    )
}
