package ru.calneria.app.data.api

/**
 * Only userId is required; every other field may be null.
 */
data class BanEntry(
    val userId: String,
    val displayName: String?,
    val bannedAt: String?,
    val bannedUntil: String?,
    val bannedByUserId: String?,
    val reason: String?,
)
