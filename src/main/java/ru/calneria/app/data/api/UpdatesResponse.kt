/*
 * Serializable reply listing new messages under "new_messages", with defaults so a reply missing
 * either list or timestamp still decodes.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdatesResponse(
    val ok: Boolean,
    @SerialName("new_messages") val newMessages: List<UpdateMessage> = emptyList(),
    val timestamp: String = ""
)
