/*
 * Lighter request summary without executors, categories or flags, but adding a nullable createdAt.
 */
package ru.calneria.app.ui.business.requests

data class RequestListItem(
    val id: String,
    val subject: String,
    val status: String,
    val priority: String,
    val senderId: String,
    val senderName: String?,
    val etaAt: String?,
    val createdAt: String?,
    val submissionAttempt: Int,
)
