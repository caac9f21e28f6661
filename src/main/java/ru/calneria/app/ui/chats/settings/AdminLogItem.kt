/*
 * Wraps the admin log summary as a lazy list item, passing the chat id and the full-log callback
 * into AdminLogSummarySection.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Журнал действий — сводка последних 10 + ссылка на полный. */
internal class AdminLogItem(
    private val chatId: String,
    private val onOpenAdminLogFull: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AdminLogSummarySection(chatId = chatId, onOpenAdminLogFull = onOpenAdminLogFull)
    }
}
