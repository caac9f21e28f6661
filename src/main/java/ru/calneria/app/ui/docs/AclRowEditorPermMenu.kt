/*
 * Offers the same permission levels for an existing row. Instead of writing state, it passes the
 * chosen level to onChange and then closes the menu.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * onChange receives the raw level string, one of read, comment, edit or manage.
 */
class AclRowEditorPermMenu(
    private val onChange: (String) -> Unit,
    private val permExp: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        listOf("read", "comment", "edit", "manage").forEach { p ->
            DropdownMenuItem(
                text = { Text(permLabel(p)) },
                onClick = {
                    onChange(p)
                    permExp.value = false
                },
            )
        }
    }
}
