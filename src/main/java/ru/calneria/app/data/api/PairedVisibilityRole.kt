package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Видимость роли: роль и привязанный к ней чат (chatIdForRole).
 */
@Serializable
data class PairedVisibilityRole(
    @SerialName("role_id") val roleId: String,
    @SerialName("chat_id_for_role") val chatIdForRole: String = "",
)
