/*
 * Decoded call history reply; when calls is absent it decodes as an empty list.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CallHistoryResponse(
    val ok: Boolean,
    val calls: List<CallHistoryItem> = emptyList(),
)
