package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Пресет пары: главный чат + defaultRoleIds.
 */
@Serializable
data class PairedPresetDto(
    @SerialName("main_chat_id") val mainChatId: String,
    @SerialName("default_role_ids") val defaultRoleIds: List<String> = emptyList(),
    @SerialName("chat_id_for_roles") val chatIdForRoles: String = "",
    @SerialName("configured_at") val configuredAt: String? = null,
)
