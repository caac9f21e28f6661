package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes.
 */
@Serializable
data class MediaInfo(
    val id: String = "",
    val url: String = "",
    val filename: String = "",
    val size: Long = 0L,
    @SerialName("mime_type") val mimeType: String = "",
)
