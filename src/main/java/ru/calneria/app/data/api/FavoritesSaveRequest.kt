/*
 * Carries the text to save, plus an optional forward_from_message_id that defaults to null when
 * not given.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoritesSaveRequest(
    val text: String,
    @SerialName("forward_from_message_id") val forwardFromMessageId: String? = null,
)
