/*
 * Renders invite links and join requests as one lazy list item; the chat id and two navigation
 * callbacks, one for all invite links and one for join requests, go straight to
 * InviteLinksSummarySection.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Ссылки-приглашения + запросы на вступление. */
internal class InviteLinksItem(
    private val chatId: String,
    private val onOpenInviteLinksFull: () -> Unit,
    private val onOpenJoinRequestsFull: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        InviteLinksSummarySection(
            chatId = chatId,
            onOpenInviteLinksFull = onOpenInviteLinksFull,
            onOpenJoinRequestsFull = onOpenJoinRequestsFull,
        )
    }
}
