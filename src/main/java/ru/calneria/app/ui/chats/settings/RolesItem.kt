/*
 * Renders the roles summary as a lazy list item; the chat id and the role editor callback, which
 * takes a String, go to RolesSummarySection.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Роли — свод с переходом в редактор. */
internal class RolesItem(
    private val chatId: String,
    private val onOpenRoleEditor: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RolesSummarySection(chatId = chatId, onOpenRoleEditor = onOpenRoleEditor)
    }
}
