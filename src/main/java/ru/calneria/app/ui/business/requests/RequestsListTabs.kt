/*
 * Emits three filter tabs; each click passes its key to vm.setTab, and selection follows the
 * shared tab state.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class RequestsListTabs(
    private val tab: State<String>,
    private val vm: RequestsViewModel,
) {
    /** @noinspection unused */
    @Composable
    operator fun invoke() {
        // Selection is an exact string match, so any tab value other than these three keys leaves
        // no tab selected.
        Tab(selected = tab.value == "mine", onClick = { vm.setTab("mine") }) { Text("Мои") }
        Tab(selected = tab.value == "assigned", onClick = { vm.setTab("assigned") }) { Text("Назначенные") }
        Tab(selected = tab.value == "all", onClick = { vm.setTab("all") }) { Text("Все") }
    }
}
