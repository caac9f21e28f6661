package ru.calneria.app.ui.contacts

/**
 * Equality and hashCode cover all three fields, so a changed displayName makes items unequal.
 */
data class FriendItem(val userId: String, val displayName: String, val avatarId: String?)
