/*
 * Pairs a member's user id with the name shown for them.
 */
package ru.calneria.app.ui.business.departments

data class OrgMemberLite(
    val userId: String,
    val displayName: String
)
