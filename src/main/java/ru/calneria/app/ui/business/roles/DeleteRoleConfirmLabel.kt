/*
 * Supplies the confirm label "Удалить" (delete) of the role deletion dialog as a row-scoped Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DeleteRoleConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Удалить",
    )
}
