/*
 * Serializable support ticket list; when fields are absent, ok defaults to true and tickets to
 * empty.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketListResponse(
    val ok: Boolean = true,
    val tickets: List<SupportTicketModel> = emptyList(),
)
