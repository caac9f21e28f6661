package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ friend_check: есть ли пользователь в друзьях.
 */
@Serializable
data class FriendCheckResponse(
    val ok: Boolean = false,
    @SerialName("is_friend") val isFriend: Boolean = false,
)
