package ru.calneria.app.ui.chats

/**
 * Чат в результатах поиска; membersCount и slug — 0 и "", если сервер их не прислал.
 */
data class ChatSearchHit(val id: String, val name: String, val type: String, val membersCount: Int = 0, val slug: String = "")
