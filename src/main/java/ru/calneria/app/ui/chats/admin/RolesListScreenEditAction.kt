/*
 * Callback that opens the editor for this row's existing role by passing its id.
 */
package ru.calneria.app.ui.chats.admin

import ru.calneria.app.data.api.ChatRoleInfo

internal class RolesListScreenEditAction(
    private val onOpenEditor: (String?) -> Unit,
    private val role: ChatRoleInfo
) : Function0<Unit> {
    override fun invoke() {
        onOpenEditor(role.roleId)
    }
}
