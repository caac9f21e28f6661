/*
 * Value holder for one share link; its expiresAt, usedAt and revokedAt fields may be null.
 */
package ru.calneria.app.ui.docs

data class ShareLinkRow(
    val id: String,
    val token: String,
    val linkKind: String,
    val permission: String,
    val expiresAt: String?,
    val usedAt: String?,
    val revokedAt: String?,
)
