package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Превью ссылки в сообщении; все поля необязательны.
 */
@Serializable
data class LinkPreview(
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
)
