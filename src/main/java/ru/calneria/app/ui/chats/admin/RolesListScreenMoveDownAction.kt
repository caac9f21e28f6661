/*
 * Asks the view model to move the role one step down (offset 1). A non-null error message is shown
 * in a snackbar launched in the given scope. A null error shows nothing.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.calneria.app.data.api.ChatRoleInfo

internal class RolesListScreenMoveDownAction(
    private val vm: RolesListViewModel,
    private val role: ChatRoleInfo,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState
) : Function0<Unit> {
    override fun invoke() {
        vm.moveRole(role.roleId, 1) { err ->
            err?.let { scope.launch { snackbarHost.showSnackbar(it) } }
        }
    }
}
