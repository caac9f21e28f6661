/*
 * Maps the snake_case JSON keys of an invite link preview onto Kotlin properties for
 * kotlinx.serialization.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only link_id and chat_id must be present; any other absent key takes its default, so a missing
 * uses_count reads as 0 and a missing max_uses or expires_at as null.
 */
@Serializable
data class InviteLinkPreviewDto(
    @SerialName("link_id") val linkId: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("chat_type") val chatType: String = "",
    val name: String = "",
    @SerialName("avatar_id") val avatarId: String? = null,
    @SerialName("privacy_mode") val privacyMode: String = "",
    @SerialName("requires_approval") val requiresApproval: Boolean = false,
    @SerialName("is_personal") val isPersonal: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("revoked_at") val revokedAt: String? = null,
    @SerialName("max_uses") val maxUses: Int? = null,
    @SerialName("uses_count") val usesCount: Int = 0,
)
