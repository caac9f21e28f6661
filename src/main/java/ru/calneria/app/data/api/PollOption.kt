/*
 * Decodes one poll answer from snake_case JSON keys; a missing option_index, correct or vote_count
 * defaults to 0, false and 0.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollOption(
    val id: String,
    @SerialName("option_index") val optionIndex: Int = 0,
    @SerialName("option_text") val optionText: String,
    val correct: Boolean = false,
    @SerialName("vote_count") val voteCount: Long = 0,
)
