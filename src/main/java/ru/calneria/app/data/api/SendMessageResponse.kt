/*
 * Serializable send result: a required ok flag, plus an optional message item and error text that
 * default to null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val ok: Boolean,
    val message: MessageItem? = null,
    val error: String? = null
)
