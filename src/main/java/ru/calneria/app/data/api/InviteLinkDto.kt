/*
 * Holds one chat invite link as read from or written to JSON, mapping the snake_case keys onto
 * Kotlin properties.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only linkId and chatId must appear in the JSON. Every other key may be missing and then takes
 * its default value. Timestamps stay as unparsed strings.
 */
@Serializable
data class InviteLinkDto(
    @SerialName("link_id") val linkId: String,
    @SerialName("chat_id") val chatId: String,
    val token: String = "",
    @SerialName("vanity_name") val vanityName: String? = null,
    @SerialName("is_personal") val isPersonal: Boolean = false,
    @SerialName("bound_user_id") val boundUserId: String? = null,
    @SerialName("max_uses") val maxUses: Int? = null,
    @SerialName("uses_count") val usesCount: Int = 0,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("revoked_at") val revokedAt: String? = null,
    @SerialName("requires_approval") val requiresApproval: Boolean = false,
    @SerialName("created_by_user_id") val createdByUserId: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
