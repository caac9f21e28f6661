package ru.calneria.app.data.api

/** Информация о роли */
data class ChatRoleInfo(
    val roleId: String,
    val name: String,
    val color: String,
    val badgeEmoji: String?,
    val title: String?,
    val isBuiltin: Boolean,
    val sortOrder: Int = 0,
    val memberCount: Int = 0,
)
