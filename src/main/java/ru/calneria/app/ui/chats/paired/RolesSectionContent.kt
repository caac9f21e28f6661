/*
 * Draws the roles area of a lazy list from observed state. If the role list is empty it shows a
 * hint text; otherwise it shows one chip per role, keyed by roleId and labelled with the role's
 * name. Tapping a chip toggles that role id, and the full resulting list goes to the view model.
 * Any error string the view model reports is shown in a snackbar launched on the given scope.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ChatRoleInfo

internal class RolesSectionContent(
    private val roles: State<List<ChatRoleInfo>>,
    private val presetSelected: State<Set<String>>,
    private val vm: PairedBundleViewModel,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        if (roles.value.isEmpty()) {
            Text(
                "В связке нет ролей. Создайте роль в настройках чата, чтобы настроить заготовку.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        } else {
            FlowChips(
                roles.value
                    .map { it.roleId to it.name },
                presetSelected.value,
                { rid ->
                    val current = presetSelected.value.toMutableSet()
                    // The selection is read at tap time, so each toggle starts from the latest
                    // state. With {a} selected, tapping b sends [a, b] and tapping a sends [].
                    // This class never writes the selection state itself.
                    if (rid in current) current.remove(rid) else current.add(rid)
                    vm.setPreset(current.toList()) { err ->
                        if (err != null) scope.launch { showPresetErrorSnackbar(snackbarHost, err) }
                    }
                },
            )
        }
    }
}
