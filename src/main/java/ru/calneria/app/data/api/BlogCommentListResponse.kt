/*
 * Decodes a JSON reply holding blog comments and an optional next_cursor string.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take their defaults: ok true, comments empty, nextCursor null.
 */
@Serializable
data class BlogCommentListResponse(
    val ok: Boolean = true,
    val comments: List<BlogCommentModel> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
