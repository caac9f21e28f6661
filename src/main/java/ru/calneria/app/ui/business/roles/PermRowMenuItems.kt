/*
 * Fills a permission row's scope dropdown with three fixed scopes, each reporting a short scope
 * code and then closing the menu.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ColumnScope.PermRowMenuItems(onScope: (String) -> Unit, expanded: MutableState<Boolean>) {
    // Labels differ from the codes sent: organization sends "org", own_department sends
    // "own_dept", and assigned sends itself.
    DropdownMenuItem(text = { Text("organization") }, onClick = { onScope("org"); expanded.value = false })
    DropdownMenuItem(text = { Text("own_department") }, onClick = { onScope("own_dept"); expanded.value = false })
    DropdownMenuItem(text = { Text("assigned") }, onClick = { onScope("assigned"); expanded.value = false })
}
