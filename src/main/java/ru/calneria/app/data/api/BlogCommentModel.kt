package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Комментарий к посту блога; parent_id задан у ответов на другой комментарий.
 */
@Serializable
data class BlogCommentModel(
    val id: String,
    @SerialName("post_id") val postId: String = "",
    @SerialName("author_id") val authorId: String = "",
    @SerialName("parent_id") val parentId: String? = null,
    val body: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
