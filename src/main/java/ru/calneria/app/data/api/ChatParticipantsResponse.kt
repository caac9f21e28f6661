/*
 * Holds a chat's member list; absent JSON fields decode as false or empty.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatParticipantsResponse(
    val ok: Boolean = false,
    val members: List<ChatParticipantInfo> = emptyList()
)
