/*
 * Holds a composable that draws the default person-add icon, with the invite text as its content
 * description.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val InviteIcon: @Composable () -> Unit = @Composable {
    // No tint is passed, so Icon's default content color applies.
    Icon(Icons.Default.PersonAdd, "Пригласить")
}
