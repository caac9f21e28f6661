/*
 * Lists the read, comment and edit permission codes as dropdown items. A click stores the code in
 * the shared permission state and closes the menu, so PermLabel then shows it.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PermMenuItems(
    private val permDelegate: MutableState<String>,
    private val permExpDelegate: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val permItems = listOf("read", "comment", "edit")
        for (perm in permItems) {
            // Each onClick lambda captures its own loop value, so every item writes the same code
            // it displays.
            DropdownMenuItem(onClick = {
                permDelegate.value = perm
                permExpDelegate.value = false
            }, text = { Text(permLabel(perm)) })
        }
    }
}
