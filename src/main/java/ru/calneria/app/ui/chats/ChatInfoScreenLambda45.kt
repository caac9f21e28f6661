package ru.calneria.app.ui.chats

import androidx.compose.runtime.Composable

/**
 * Holds every argument of ChatInfoScreen and forwards them in declaration order, so the screen can
 * be composed again with the same values.
 */
internal class ChatInfoScreenLambda45(
    private val chatId: String,
    private val chatName: String,
    private val chatType: String,
    private val onBack: () -> Unit,
    private val onUserClick: (String, String) -> Unit,
    private val onMediaGallery: (String, String) -> Unit,
    private val onChatRoles: () -> Unit,
    private val onChatAdminLog: () -> Unit,
    private val onChatBans: () -> Unit,
    private val onChatMutes: () -> Unit,
    private val onChatSettings: () -> Unit,
    private val onSubscriptionsOutgoing: (String) -> Unit,
    private val onSubscriptionsIncoming: (String) -> Unit,
) {
    /**
     * The argument order must match ChatInfoScreen exactly.
     */
    @Composable
    operator fun invoke() {
        ChatInfoScreen(
            chatId, chatName, chatType, onBack, onUserClick, onMediaGallery, onChatRoles, onChatAdminLog, onChatBans,
            onChatMutes, onChatSettings, onSubscriptionsOutgoing, onSubscriptionsIncoming
        )
    }
}
