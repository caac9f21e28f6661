package ru.calneria.app.data.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {
    suspend fun chatTopicsList(
        chatId: String,
        includeArchived: Boolean,
        includeDeleted: Boolean,
    ): List<TopicModel> {
        // The cast throws if the response is not a JSON object.
        val obj = TransportManager.api.chatTopicsList(chatId, includeArchived, includeDeleted) as JsonObject
        // If "ok" is absent, false or not a boolean, this returns an empty list, so callers cannot
        // tell failure from no topics.
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) return emptyList()
        val arr = obj["topics"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            parseTopic(o)
        }
    }

    suspend fun chatTopicHide(chatId: String, topicId: String) {
        val obj = TransportManager.api.chatTopicHide(chatId, topicId) as JsonObject
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            // Unlike the list calls, this throws, using the server's "error" text if present, else
            // a fixed code.
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_HIDE_FAILED")
        }
    }

    suspend fun chatTopicUnhide(chatId: String, topicId: String) {
        val obj = TransportManager.api.chatTopicUnhide(chatId, topicId) as JsonObject
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNHIDE_FAILED")
        }
    }

    suspend fun chatTopicSetUnhidable(chatId: String, topicId: String, unhidable: Boolean) {
        val obj = TransportManager.api.chatTopicSetUnhidable(chatId, topicId, unhidable) as JsonObject
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNHIDABLE_FAILED")
        }
    }

    suspend fun chatUserHiddenTopicsList(chatId: String): List<HiddenTopicEntry> {
        val obj = TransportManager.api.chatUserHiddenTopicsList(chatId) as JsonObject
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) return emptyList()
        // The server may return the list under "topics" or under "hidden".
        val arr = obj["topics"]?.jsonArray ?: obj["hidden"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            // Entries without a topic_id are dropped instead of failing the whole list.
            val tid = o["topic_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // A missing name or hidden_at becomes an empty string; an absent or non-integer
            // mention count becomes 0, so "12" gives 12 and "1.5" gives 0.
            HiddenTopicEntry(
                tid,
                o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                o["emoji"]?.jsonPrimitive?.contentOrNull,
                o["hidden_at"]?.jsonPrimitive?.contentOrNull ?: "",
                (o["mention_count_since_hide"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L),
            )
        }
    }
}
