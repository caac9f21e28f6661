/*
 * Holds one invite-use record decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user_id must be present when decoding; missing keys fall back to the defaults below.
 */
@Serializable
data class InviteUseEntry(
    @SerialName("user_id") val userId: String,
    @SerialName("used_at") val usedAt: String = "",
    val nickname: String? = null,
    val status: String? = null,
)
