/*
 * Plain holder for one mute record, where every field except userId may be null.
 */
package ru.calneria.app.data.api

data class MuteEntry(
    val userId: String,
    val displayName: String?,
    val mutedAt: String?,
    val expiresAt: String?,
    val mutedByUserId: String?,
    val reason: String?,
)
