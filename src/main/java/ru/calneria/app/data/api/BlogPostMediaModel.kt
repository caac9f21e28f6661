package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Attached media for a blog post.
 */
@Serializable
data class BlogPostMediaModel(
    val id: String,
    @SerialName("post_id") val postId: String,
    @SerialName("media_id") val mediaId: String,
    val kind: String,
    val url: String = "",
    val position: Int = 0,
    val alt: String? = null,
    val caption: String? = null,
    @SerialName("license_url") val licenseUrl: String? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("group_id") val groupId: String? = null,
)
