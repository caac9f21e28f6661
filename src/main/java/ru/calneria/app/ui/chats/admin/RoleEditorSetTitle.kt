/*
 * Adapts a string callback so each entered title goes to vm.setTitle.
 */
package ru.calneria.app.ui.chats.admin

private class RoleEditorSetTitle(private val vm: RoleEditorViewModel) : (String) -> Unit {
    override fun invoke(title: String) {
        vm.setTitle(title)
    }
}
