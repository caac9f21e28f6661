/*
 * Adapts a string callback so each chosen emoji goes to vm.setEmoji.
 */
package ru.calneria.app.ui.chats.admin

private class RoleEditorSetEmoji(private val vm: RoleEditorViewModel) : (String) -> Unit {
    override fun invoke(emoji: String) {
        vm.setEmoji(emoji)
    }
}
