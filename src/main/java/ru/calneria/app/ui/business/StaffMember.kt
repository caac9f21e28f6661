/*
 * Holds one staff member: user id, display name, and optional role, position and department.
 */
package ru.calneria.app.ui.business

data class StaffMember(
    val userId: String, val displayName: String, val role: String?,
    val position: String?, val department: String?
)
