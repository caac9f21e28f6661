/*
 * Data record of one friend request; only avatarId may be null.
 */
package ru.calneria.app.ui.contacts

data class FriendRequestItem(val id: String, val userId: String, val displayName: String, val avatarId: String?)
