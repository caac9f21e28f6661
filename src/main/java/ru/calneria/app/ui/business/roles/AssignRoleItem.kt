package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Builds a row renderer for a lazy list; index must lie within items or the lookup throws. The row
 * whose id equals the shared selection value gets the primaryContainer background.
 */
@Composable
private fun AssignRoleItem(
    items: List<RoleItem>,
    selectedDelegate: MutableState<String>,
): @Composable (LazyItemScope.(Int) -> Unit) =
    { index ->
        val item = items[index]
        val selected = item.id == selectedDelegate.value
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp),
            color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        ) {
            // The same selection state is handed down, so every row reads one shared value.
            AssignRoleContent(
                selected = selected,
                item = item,
                selectedDelegate = selectedDelegate,
            )
        }
    }
