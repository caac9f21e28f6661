/*
 * Renders one proxy row per list index, marks it active when its id matches the current active id,
 * and wires activate and delete actions that share the same scope and state holders.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.proxy.ProxyEntry

class ProxyRowItem(
    private val items: List<ProxyEntry>,
    private val activeId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val entries: MutableState<List<ProxyEntry>>,
    private val snack: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items is fixed at construction, so the index must be valid for that list, not for the
        // current entries state.
        val entry = this.items[index]
        ProxyRow(
            entry = entry,
            active = entry.id == proxySettingsActiveId(activeId),
            onActivate = ProxySettingsToggleAction(scope, entry, activeId, entries, snack),
            onDelete = ProxySettingsDeleteAction(scope, entry, entries, activeId, snack)
        )
    }
}
