/*
 * Decodes a chat members reply, with members defaulting to empty when absent.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatMembersResponse(
    val ok: Boolean,
    val members: List<ChatMember> = emptyList(),
)
