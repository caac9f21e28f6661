package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing "is_friend" and "request_sent" (a request of the caller now waits) decode as false;
 * missing "ok" fails decoding.
 */
@Serializable
data class FriendToggleResponse(
    val ok: Boolean,
    @SerialName("is_friend") val isFriend: Boolean = false,
    @SerialName("request_sent") val requestSent: Boolean = false,
)
