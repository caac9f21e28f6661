/*
 * Renders a filter icon button that flips a caller-owned boolean state on each tap, so any code
 * reading the same state reacts to the toggle.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ru.calneria.app.R

internal class FavoritesFilterAction(private val showFilters: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // With no keys, remember reuses the click lambda from the first composition.
        IconButton(onClick = remember { { showFilters.value = !showFilters.value } }) {
            Icon(Icons.Default.FilterList, stringResource(R.string.filters))
        }
    }
}
