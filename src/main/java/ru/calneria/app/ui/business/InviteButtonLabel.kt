/*
 * Supplies RowScope button content that renders the fixed Russian invite text.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val InviteButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Пригласить")
}
