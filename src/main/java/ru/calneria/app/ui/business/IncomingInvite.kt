package ru.calneria.app.ui.business

/** Входящее приглашение пользователю. */
internal data class IncomingInvite(
    val inviteId: String,
    val orgName: String,
    val inviterName: String,
    val position: String,
    val department: String,
    val createdAt: String,
)
