/*
 * Supplies the Cancel label ("Отмена") of the role deletion dialog as a row-scoped Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DeleteRoleCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
}
