package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

/**
 * Response with the list of interest topics.
 */
@Serializable
data class InterestTopicsResponse(
    val ok: Boolean = true,
    val topics: List<InterestTopicModel> = emptyList()
)
