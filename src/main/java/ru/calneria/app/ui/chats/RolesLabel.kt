/*
 * Row-scoped caption text styled with the theme's labelMedium, so its size follows the theme's
 * typography rather than the surrounding text style.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RolesLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Роли",
        style = MaterialTheme.typography.labelMedium
    )
}
