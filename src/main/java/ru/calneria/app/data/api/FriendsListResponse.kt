/*
 * Decodes a friends list reply; a missing "friends" gives an empty list, while a missing "ok"
 * fails decoding.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendsListResponse(
    val ok: Boolean,
    val friends: List<FriendItem> = emptyList()
)
