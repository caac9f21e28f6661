/*
 * Adapts a string callback so each entered name goes to vm.setName.
 */
package ru.calneria.app.ui.chats.admin

private class RoleEditorSetName(private val vm: RoleEditorViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        vm.setName(name)
    }
}
