/*
 * Holds a titled, ordered group of attachment ids within one blog post, serialized with
 * kotlinx.serialization.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from input fall back to defaults: no title, no attachments, position 0.
 */
@Serializable
data class BlogPostImageGroupModel(
    val id: String,
    @SerialName("post_id") val postId: String,
    val title: String? = null,
    @SerialName("attachment_ids") val attachmentIds: List<String> = emptyList(),
    val position: Int = 0,
)
