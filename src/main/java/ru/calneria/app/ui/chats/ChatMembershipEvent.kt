package ru.calneria.app.ui.chats

/**
 * Изменение членства текущего пользователя в чате (события removed_from_chat, added_to_chat,
 * chat_deleted), см. [ChatListViewModel.membershipEvents].
 */
sealed class ChatMembershipEvent {
    data class Removed(val chatId: String, val reason: String) : ChatMembershipEvent()
    data class Added(val chatId: String) : ChatMembershipEvent()
}
