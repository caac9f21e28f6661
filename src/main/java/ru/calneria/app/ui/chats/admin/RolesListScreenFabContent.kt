/*
 * Floating add button that opens the editor with a null id, unlike the per-role edit action, which
 * passes a role id.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun RolesListScreenFabContent(onOpenEditor: (String?) -> Unit) {
    FloatingActionButton(onClick = { onOpenEditor(null) }) { Icon(Icons.Default.Add, null) }
}
