/*
 * Renders an icon button showing FvStyle.IconArrowBack that calls onBack when tapped, with no
 * content description.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ConnectedDevicesBackIcon(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = { Icon(FvStyle.IconArrowBack, null) },
    )
}
