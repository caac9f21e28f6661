package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Страница ленты; next_cursor null — страниц больше нет.
 */
@Serializable
data class FeedPageModel(
    val items: List<FeedItemModel> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
