/*
 * Loads up to 100 chat messages for a request into _messages, skipping entries without an id, then
 * marks the last one read; failures other than cancellation set _error.
 */
package ru.calneria.app.ui.business.requests

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.TransportManager
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun RequestsViewModel.fetchMessages(requestId: String) {
    try {
        val data = TransportManager.api.reqChatList(requestId, limit = 100)
        // A response without messages gives an empty list, which clears _messages and skips
        // marking read.
        val arr = data["messages"]?.jsonArray ?: JsonArray(emptyList())
        // A non-object element throws, which sends the whole load to the catch below.
        _messages.value = arr.mapNotNull { el ->
            val o = el.jsonObject
            RequestChatMessage(
                id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                senderId = o["sender_id"]?.jsonPrimitive?.contentOrNull ?: "",
                senderName = o["sender_name"]?.jsonPrimitive?.contentOrNull,
                text = o["text"]?.jsonPrimitive?.contentOrNull ?: "",
                kind = o["kind"]?.jsonPrimitive?.contentOrNull ?: "text",
                replyToId = o["reply_to_id"]?.jsonPrimitive?.contentOrNull,
                editedAt = o["edited_at"]?.jsonPrimitive?.contentOrNull,
                deletedAt = o["deleted_at"]?.jsonPrimitive?.contentOrNull,
                createdAt = o["created_at"]?.jsonPrimitive?.contentOrNull
            )
        }
        // This uses the last raw element, so if it has no id nothing is marked read.
        val last = arr.lastOrNull()?.jsonObject
        val lastId = last?.get("id")?.jsonPrimitive?.contentOrNull
        lastId?.let {
            TransportManager.api.reqChatMarkRead(requestId, it)
        }
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of showing it as an error.
        throw e
    } catch (e: Exception) {
        // Loading failures other than cancellation go to _error, as a failed detail load does.
        _error.value = e.message ?: "Ошибка"
    }
}
