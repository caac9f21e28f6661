package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RoleEditorTitle(private val vm: RoleEditorViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The heading depends only on vm.isCreate: create mode versus edit mode.
        Text(if (vm.isCreate) "Новая роль" else "Редактирование роли")
    }
}
