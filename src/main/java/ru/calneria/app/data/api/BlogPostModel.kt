/*
 * Holds a blog post as decoded from snake_case JSON, with each wire key mapped to a camelCase
 * property through SerialName.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, blogId and authorId lack defaults, so decoding fails when any of them is absent, while
 * every other missing key falls back to its default, such as status "draft" or empty tag lists.
 * commentsEnabled and tocEnabled are nullable, so an absent key stays null rather than reading as
 * false. Timestamps stay raw strings and are not parsed here.
 */
@Serializable
data class BlogPostModel(
    val id: String,
    @SerialName("blog_id") val blogId: String,
    @SerialName("author_id") val authorId: String,
    val title: String = "",
    @SerialName("preview_text") val previewText: String? = null,
    @SerialName("main_image_url") val mainImageUrl: String? = null,
    @SerialName("body_html") val bodyHtml: String = "",
    val status: String = "draft",
    @SerialName("privacy_level") val privacyLevel: String = "public",
    @SerialName("content_marks") val contentMarks: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    @SerialName("comments_enabled") val commentsEnabled: Boolean? = null,
    @SerialName("toc_enabled") val tocEnabled: Boolean? = null,
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("edit_count") val editCount: Int = 0,
    @SerialName("view_count") val viewCount: Long = 0,
    @SerialName("cited_view_count") val citedViewCount: Long = 0,
    @SerialName("comment_count") val commentCount: Long = 0,
    @SerialName("published_at") val publishedAt: String? = null,
    @SerialName("scheduled_at") val scheduledAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    val reactions: List<MessageReaction>? = null,
    @SerialName("my_reactions") val myReactions: List<String>? = null,
)
