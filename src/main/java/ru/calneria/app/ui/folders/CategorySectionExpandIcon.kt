/*
 * Shows the expand or collapse arrow for a category section from a shared boolean state. The
 * content description follows the same state. Because invoke reads expanded.value, Compose redraws
 * the icon when that state changes.
 */
package ru.calneria.app.ui.folders

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategorySectionExpandIcon(
    private val expanded: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (expanded.value) "Свернуть" else "Развернуть",
        )
    }
}
