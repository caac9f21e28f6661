/*
 * Holds one blocked user's id, display name and optional avatar id.
 */
package ru.calneria.app.ui.settings

data class BlockedUser(val userId: String, val displayName: String, val avatarId: String?)
