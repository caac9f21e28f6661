package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Кружок (круглое видео). */
@Serializable
data class CircleInfo(
    val id: String = "",
    val url: String = "",
    @SerialName("duration_ms") val durationMs: Long = 0L,
    val size: Long = 0L,
    @SerialName("mime_type") val mimeType: String = "video/mp4"
)
