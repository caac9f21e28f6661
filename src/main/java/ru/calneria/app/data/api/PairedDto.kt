/*
 * Holds one record linking a main chat to a paired chat, read from and written to JSON with
 * snake_case keys through kotlinx.serialization.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two chat ids must appear in the JSON; any other missing key takes its default, so a
 * missing frozen_at becomes null.
 */
@Serializable
data class PairedDto(
    @SerialName("main_chat_id")
    val mainChatId: String,
    @SerialName("paired_chat_id")
    val pairedChatId: String,
    val name: String = "",
    @SerialName("is_private")
    val isPrivate: Boolean = false,
    @SerialName("frozen_at")
    val frozenAt: String? = null,
    @SerialName("created_at")
    val createdAt: String = "",
)
