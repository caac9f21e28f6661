/*
 * Supplies the Cancel label ("Отмена") of the role assignment dialog as a row-scoped Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AssignRoleCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
}
