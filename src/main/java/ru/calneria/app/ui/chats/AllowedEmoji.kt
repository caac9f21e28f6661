package ru.calneria.app.ui.chats

/** Реакция, разрешённая в чате (list_chat_allowed_reactions). */
data class AllowedEmoji(
    val emojiId: String,
    val display: String,
    val displayOrder: Int,
)
