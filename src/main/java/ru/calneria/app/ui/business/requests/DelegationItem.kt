/*
 * Immutable delegation record; source department, both targets, decision time, decision note and
 * creation time may be null.
 */
package ru.calneria.app.ui.business.requests

data class DelegationItem(
    val id: String, val requestId: String, val fromUserId: String, val fromDeptId: String?,
    val toUserId: String?, val toDeptId: String?, val delegationKind: String, val interDepartment: Boolean,
    val note: String, val decision: String, val decidedAt: String?, val decisionNote: String?,
    val createdAt: String?,
)
