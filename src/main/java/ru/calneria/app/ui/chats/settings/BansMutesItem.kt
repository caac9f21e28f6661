/*
 * Renders the bans and mutes summaries as one lazy list item, forwarding the chat id and separate
 * callbacks that open the full ban list and the full mute list.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Баны/муты — сводки (счётчик + ссылка на полный список). */
internal class BansMutesItem(
    private val chatId: String,
    private val onOpenBansFull: () -> Unit,
    private val onOpenMutesFull: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        BansMutesSummarySection(
            chatId = chatId,
            onOpenBansFull = onOpenBansFull,
            onOpenMutesFull = onOpenMutesFull,
        )
    }
}
