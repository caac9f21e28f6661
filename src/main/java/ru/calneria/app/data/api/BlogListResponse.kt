/*
 * Decodes a response holding a success flag and a list of blogs.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as ok true and an empty blog list.
 */
@Serializable
data class BlogListResponse(
    val ok: Boolean = true,
    val blogs: List<BlogModel> = emptyList()
)
