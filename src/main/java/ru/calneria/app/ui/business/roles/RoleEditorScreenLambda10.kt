/*
 * Shows the text "Свой отдел" (own department) as a Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RoleEditorScreenLambda10: @Composable () -> Unit = {
    Text(
      text = "Свой отдел",
    )
}
