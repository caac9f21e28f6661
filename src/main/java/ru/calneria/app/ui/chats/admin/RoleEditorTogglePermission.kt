/*
 * Passes each permission toggle, as action key and new checked state, to vm.togglePermission.
 */
package ru.calneria.app.ui.chats.admin

private class RoleEditorTogglePermission(private val vm: RoleEditorViewModel) : (String, Boolean) -> Unit {
    override fun invoke(key: String, on: Boolean) {
        vm.togglePermission(key, on)
    }
}
