package ru.calneria.app.data.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * High-level API endpoints — typed wrappers over [TransportManager.api].
 */
object ApiEndpoints {

    // ─── Chat Settings ─────────────────────────────

    suspend fun updateChatSettings(chatId: String, settings: JsonObject) {
        val resp = TransportManager.api.updateChatSettings(chatId, settings)
        requireOk(resp)
    }

    suspend fun updateChatName(chatId: String, name: String) {
        val resp = TransportManager.api.updateChatName(chatId, name)
        requireOk(resp)
    }

    // ─── Broadcast Channels ───────────────────────

    private fun parseSubscription(json: JsonObject): BroadcastSubscriptionDto? {
        // A subscription without an id, or with a JSON null id, is dropped. Other missing fields
        // become "", and jsonPrimitive throws if any field holds an object or array.
        val id = json["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val srcChat = json["source_chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val srcTopic = json["source_topic_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val dstChat = json["destination_chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val dstTopic = json["destination_topic_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val subBy = json["subscribed_by_user_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val subAt = json["subscribed_at"]?.jsonPrimitive?.contentOrNull ?: ""
        // Only unsubscribed_at stays nullable instead of defaulting to "".
        val unsubAt = json["unsubscribed_at"]?.jsonPrimitive?.contentOrNull
        return BroadcastSubscriptionDto(id, srcChat, srcTopic, dstChat, dstTopic, subBy, subAt, unsubAt)
    }

    suspend fun broadcastSubscribe(sourceChatId: String, sourceTopicId: String, destinationChatId: String, destinationTopicId: String): BroadcastSubscriptionDto {
        val resp = TransportManager.api.broadcastSubscribe(sourceChatId, sourceTopicId, destinationChatId, destinationTopicId)
        requireOk(resp)
        // Distinct messages separate a missing subscription object from one lacking an id.
        val sub = resp["subscription"]?.jsonObject ?: throw Exception("BROADCAST_SUBSCRIBE_EMPTY")
        return parseSubscription(sub) ?: throw Exception("BROADCAST_SUBSCRIBE_PARSE")
    }

    suspend fun broadcastUnsubscribe(subscriptionId: String) {
        val resp = TransportManager.api.broadcastUnsubscribe(subscriptionId)
        requireOk(resp)
    }

    suspend fun broadcastForceUnsubscribe(subscriptionId: String) {
        val resp = TransportManager.api.broadcastForceUnsubscribe(subscriptionId)
        requireOk(resp)
    }

    suspend fun broadcastListSubscriptionsIncoming(chatId: String): List<BroadcastSubscriptionDto> {
        val resp = TransportManager.api.broadcastListSubscriptionsIncoming(chatId)
        // Unlike the calls using requireOk, the list calls never signal failure. A missing, null
        // or non-boolean "ok" counts as failure and yields an empty list, so the caller sees an
        // error the same way as no subscriptions.
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) return emptyList()
        // jsonArray throws if "subscriptions" is not an array. Elements that are not objects, or
        // lack an id, are skipped.
        val arr = resp["subscriptions"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { elem ->
            (elem as? JsonObject)?.let { parseSubscription(it) }
        }
    }

    suspend fun broadcastListSubscriptionsOutgoing(chatId: String): List<BroadcastSubscriptionDto> {
        val resp = TransportManager.api.broadcastListSubscriptionsOutgoing(chatId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) return emptyList()
        val arr = resp["subscriptions"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { elem ->
            (elem as? JsonObject)?.let { parseSubscription(it) }
        }
    }

}
