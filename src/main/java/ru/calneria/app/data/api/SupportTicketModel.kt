package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Обращение в поддержку. Этапы читаются по датам: l1_closed_at, closed_at, audited_at.
 */
@Serializable
data class SupportTicketModel(
    val id: String,
    val title: String? = null,
    val state: String? = null,
    val status: String? = null,
    val tier: String? = null,
    val category: String = "",
    @SerialName("subject_kind") val subjectKind: String? = null,
    @SerialName("subject_id") val subjectId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("l1_closed_at") val l1ClosedAt: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("audited_at") val auditedAt: String? = null,
    @SerialName("final_decision") val finalDecision: String? = null,
)
