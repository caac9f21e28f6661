package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Статистика просмотров broadcast-поста.
 *
 * - viewsHere: число просмотров в этом блоге;
 * - viewsTotal: суммарное число просмотров.
 */
@Serializable
data class BroadcastStatsDto(
    @SerialName("views_here") val viewsHere: Long = 0,
    @SerialName("views_total") val viewsTotal: Long = 0,
)
