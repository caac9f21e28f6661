/*
 * Decoded favorites-save reply: success flag plus optional message or error text.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesSaveResponse(
    val ok: Boolean,
    val message: MessageItem? = null,
    val error: String? = null,
)
