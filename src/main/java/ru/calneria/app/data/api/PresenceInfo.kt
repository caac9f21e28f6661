/*
 * Decodes one user's presence from JSON; absent online means false, absent last_seen_at means
 * null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresenceInfo(
    @SerialName("user_id") val userId: String,
    val online: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
