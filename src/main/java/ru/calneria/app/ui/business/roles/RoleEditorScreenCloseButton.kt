/*
 * Renders a close icon button that only calls the supplied callback; its Russian content
 * description means "Close".
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun RoleEditorScreenCloseButton(onClose: () -> Unit) {
    IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Закрыть") }
}
