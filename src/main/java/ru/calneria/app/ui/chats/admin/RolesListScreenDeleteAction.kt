/*
 * Invoked as a no-argument click callback, it writes this row's role into the shared
 * delete-confirmation state, replacing any role stored earlier.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.runtime.MutableState

import ru.calneria.app.data.api.ChatRoleInfo

internal class RolesListScreenDeleteAction(
    private val role: ChatRoleInfo,
    private val confirmDeleteState: MutableState<ChatRoleInfo?>
) : Function0<Unit> {
    override fun invoke() {
        confirmDeleteState.value = role
    }
}
