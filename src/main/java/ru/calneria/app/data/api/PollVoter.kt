/*
 * Decodes one voter from the JSON keys user_id and display_name; display_name may be absent or
 * null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollVoter(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
)
