/*
 * Expand/collapse indicator whose icon and accessibility text follow the expanded state.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SectionToggleIcon(
    private val expanded: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The image and contentDescription both read expanded.value in the same composition, so
        // they always describe the same state, and true gives the collapse arrow.
        Icon(
            if (expanded.value) {
                Icons.Default.ExpandLess
            } else {
                Icons.Default.ExpandMore
            },
            contentDescription = if (expanded.value) {
                "Свернуть"
            } else {
                "Развернуть"
            },
        )
    }
}
