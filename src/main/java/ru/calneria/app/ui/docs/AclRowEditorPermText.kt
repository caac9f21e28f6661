/*
 * Shows the given row's permission through permLabel as the button text.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class AclRowEditorPermText(
    private val row: AclRow,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(permLabel(row.permission))
    }
}
