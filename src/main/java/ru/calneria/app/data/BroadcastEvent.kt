/*
 * Defines the closed set of broadcast events carried by BroadcastEventBus, so a when over
 * BroadcastEvent can be exhaustive; every variant pairs typed identifiers with a JsonObject
 * payload.
 */
package ru.calneria.app.data

import kotlinx.serialization.json.JsonObject

sealed class BroadcastEvent {
    data class PostPublished(
        val sourceMessageId: String,
        val sourceChatId: String,
        val sourceTopicId: String,
        val deliveredToChats: List<String>,
        val subscriberCountSnapshot: Int,
        val payload: JsonObject
    ) : BroadcastEvent()

    data class Subscribed(
        val subscriptionId: String,
        val sourceChatId: String,
        val sourceTopicId: String,
        val destinationChatId: String,
        val destinationTopicId: String,
        val payload: JsonObject
    ) : BroadcastEvent()

    /**
     * Unlike Subscribed, this carries no source chat or topic; only subscriptionId and
     * destinationChatId identify which subscription ended.
     */
    data class Unsubscribed(
        val subscriptionId: String,
        val destinationChatId: String,
        val payload: JsonObject
    ) : BroadcastEvent()
}
