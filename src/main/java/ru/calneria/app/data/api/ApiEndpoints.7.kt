package ru.calneria.app.data.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Each call throws an Exception unless the reply reports ok as true.
 */
object ApiEndpoints {
    /** Разбирает топик из JSON; null, если нет chat_id или topic_id. */
    private fun parseTopic(o: JsonObject): TopicModel? {
        val chatId = o["chat_id"]?.jsonPrimitive?.contentOrNull ?: return null
        val topicId = o["topic_id"]?.jsonPrimitive?.contentOrNull ?: return null
        // Absent boolean flags become false, a missing state becomes "active", and a missing name
        // or created_at becomes an empty string.
        return TopicModel(
            chatId = chatId,
            topicId = topicId,
            name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
            description = o["description"]?.jsonPrimitive?.contentOrNull,
            emoji = o["emoji"]?.jsonPrimitive?.contentOrNull,
            color = o["color"]?.jsonPrimitive?.contentOrNull,
            state = o["state"]?.jsonPrimitive?.contentOrNull ?: "active",
            is_pinned = o["is_pinned"]?.jsonPrimitive?.booleanOrNull == true,
            pin_order = o["pin_order"]?.jsonPrimitive?.intOrNull,
            is_system = o["is_system"]?.jsonPrimitive?.booleanOrNull == true,
            is_broadcast = o["is_broadcast"]?.jsonPrimitive?.booleanOrNull == true,
            is_unhidable = o["is_unhidable"]?.jsonPrimitive?.booleanOrNull == true,
            created_at = o["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
            last_activity_at = o["last_activity_at"]?.jsonPrimitive?.contentOrNull,
            archived_at = o["archived_at"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /** Создать топик. */
    suspend fun chatTopicCreate(
        chatId: String,
        name: String,
        description: String? = null,
        emoji: String? = null,
        color: String? = null,
        isBroadcast: Boolean = false,
    ): TopicCreateResp {
        val j = TransportManager.api.chatTopicCreate(
            chatId = chatId,
            name = name,
            description = description,
            emoji = emoji,
            color = color,
            isBroadcast = isBroadcast,
        )
        // Anything but a boolean true counts as failure, including a missing or null "ok" field.
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            // The server's error string becomes the exception message. The fixed code is used only
            // when none is sent.
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_CREATE_FAILED"
            throw Exception(err)
        }
        // Prefers the top-level topic_id and falls back to the nested topic object's topic_id. A
        // successful reply carrying neither throws rather than returning without an id.
        val topicId = j["topic_id"]?.jsonPrimitive?.contentOrNull
            ?: j["topic"]?.jsonObject?.get("topic_id")?.jsonPrimitive?.contentOrNull
            ?: throw Exception("TOPIC_CREATE_NO_ID")
        // When the reply has no topic object, or that object lacks chat_id or topic_id, a model is
        // built from the request arguments instead. The caller still gets a topic either way.
        val topic = j["topic"]?.jsonObject?.let { parseTopic(it) }
            ?: TopicModel(
                chatId = chatId,
                topicId = topicId,
                name = name,
                description = description,
                emoji = emoji,
                color = color,
                is_broadcast = isBroadcast,
            )
        return TopicCreateResp(topicId, topic)
    }

    /** Обновить метаданные топика. */
    suspend fun chatTopicUpdate(
        chatId: String,
        topicId: String,
        name: String? = null,
        description: String? = null,
        emoji: String? = null,
        color: String? = null,
    ) {
        val j = TransportManager.api.chatTopicUpdate(chatId, topicId, name, description, emoji, color)
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UPDATE_FAILED"
            throw Exception(err)
        }
    }

    /** Закрыть топик. */
    suspend fun chatTopicClose(chatId: String, topicId: String) {
        val j = TransportManager.api.chatTopicClose(chatId, topicId)
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_CLOSE_FAILED"
            throw Exception(err)
        }
    }

    /** Переоткрыть закрытый топик. */
    suspend fun chatTopicReopen(chatId: String, topicId: String) {
        val j = TransportManager.api.chatTopicReopen(chatId, topicId)
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_REOPEN_FAILED"
            throw Exception(err)
        }
    }
}
