/*
 * Renders one-of-many role choices inside a lazy list. AssignRoleItem returns an item-content
 * lambda that finds a role by index and marks it selected when its id equals the shared state's
 * value. That choice also sets the highlight color, and AssignRoleContent draws the row. Tapping
 * the row or its radio button writes the role's id into that state, so recomposition moves the
 * highlight to the new choice.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The index goes straight into items, so the lazy list's item count must not exceed items.size.
 */
@Composable
internal fun AssignRoleItem(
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
            AssignRoleContent(
                selected = selected,
                item = item,
                selectedDelegate = selectedDelegate,
            )
        }
    }

@Composable
private fun AssignRoleContent(selected: Boolean, item: RoleItem, selectedDelegate: MutableState<String>) {
    Row(
        Modifier.fillMaxWidth().clickable { selectedDelegate.value = item.id }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button repeats the row's click action, so a tap on either one selects the same id.
        RadioButton(selected = selected, onClick = { selectedDelegate.value = item.id })
        Text(item.name)
    }
}
