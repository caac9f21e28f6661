/*
 * Carries one invite's organization, target, position, status and creation time, all as non-null
 * strings.
 */
package ru.calneria.app.ui.business

internal data class OutgoingInvite(
    val inviteId: String,
    val orgId: String,
    val orgName: String,
    val targetName: String,
    val position: String,
    val status: String,
    val createdAt: String,
)
