/*
 * Full state of one request: sender, status, priority and timing, executor and category lists, and
 * Boolean permission and role flags.
 */
package ru.calneria.app.ui.business.requests

/**
 * Only the two current-owner fields default to null and can be omitted; senderName and etaAt are
 * nullable but must still be passed.
 */
data class RequestDetail(
    val id: String,
    val orgId: String,
    val senderId: String,
    val senderName: String?,
    val subject: String,
    val message: String,
    val status: String,
    val priority: String,
    val etaAt: String?,
    val executors: List<RequestExecutor>,
    val categories: List<RequestCategory>,
    val canHide: Boolean,
    val canAssign: Boolean,
    val canClose: Boolean,
    val canReject: Boolean,
    val canDelegate: Boolean,
    val isSender: Boolean,
    val isExecutor: Boolean,
    val submissionAttempt: Int,
    val currentOwnerUserId: String? = null,
    val currentOwnerDeptId: String? = null,
)
