/*
 * Lays out the trash screen inside the given padding. Users who can manage see a scope tab row
 * first. Below it is either a centered empty message or a lazy list of trash items.
 * TrashItemContent draws each row and receives the view model and the shared scope and
 * pending-purge states.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content of [DocsTrashScreen], laid out inside the given padding. */
internal class DocsTrashScreenBody(
    private val canManage: State<Boolean>,
    private val scope: MutableState<String>,
    private val trashItems: State<List<TrashItem>>,
    private val vm: DocsViewModel,
    private val purgeOne: MutableState<TrashItem?>,
    private val purgeOneConfirm: MutableState<String>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (canManageValue(canManage)) {
                // Tab 0 is selected only when the scope value is exactly "mine", and any other
                // value selects tab 1.
                TabRow(selectedTabIndex = if (scopeValue(scope) == "mine") 0 else 1) {
                    ScopeTabs(scope)()
                }
            }
            if (itemsValue(trashItems).isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Корзина пуста", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
                    // The list is read once into a local, so the count, the keys and the row
                    // lambdas all use the same snapshot.
                    val items = itemsValue(trashItems)
                    items(
                        count = items.size,
                        key = { items[it].id },
                    ) { index ->
                        TrashItemContent(items, canManage, vm, scope, purgeOne, purgeOneConfirm)(this, index)
                    }
                }
            }
        }
    }
}
