/*
 * Adapts a string callback so each chosen color goes to vm.setColor.
 */
package ru.calneria.app.ui.chats.admin

private class RoleEditorSetColor(private val vm: RoleEditorViewModel) : (String) -> Unit {
    override fun invoke(color: String) {
        vm.setColor(color)
    }
}
