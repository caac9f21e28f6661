/*
 * Holds one message's broadcast topic statistics decoded by kotlinx.serialization; only the source
 * message id is required, and any missing field becomes empty text, zero or null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The subscriber counts default to null rather than zero, so a count the JSON leaves out stays
 * distinct from a real zero.
 */
@Serializable
data class BroadcastTopicStatsEntry(
    @SerialName("source_message_id") val sourceMessageId: String,
    @SerialName("posted_at") val postedAt: String = "",
    @SerialName("views_here") val viewsHere: Long = 0,
    @SerialName("views_total") val viewsTotal: Long = 0,
    @SerialName("subscriber_count_at_post_time") val subscriberCountAtPostTime: Int? = null,
    @SerialName("current_subscriber_count") val currentSubscriberCount: Long? = null
)
