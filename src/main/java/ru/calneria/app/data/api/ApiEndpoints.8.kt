package ru.calneria.app.data.api

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// This file shows part 8 of the ApiEndpoints object: the chat topic operations
// (archive, unarchive, delete, pin, unpin, reorder pinned, get). Each calls the
// transport API and turns a failed reply into an exception.
//
// Members used here but declared in other parts:
//   private fun parseTopic(o: JsonObject): TopicModel?
//   suspend fun chatTopicsList(chatId: String, includeArchived: Boolean = false, includeDeleted: Boolean = false): List<TopicModel>
object ApiEndpoints {

    suspend fun chatTopicArchive(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicArchive(chatId, topicId)
        // Only a boolean true counts as success; a missing, null or non-boolean "ok" is treated as
        // failure.
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            // The server's "error" text becomes the exception message; when it is absent or JSON
            // null, this operation's fixed code is used instead. The other topic calls follow the
            // same pattern.
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_ARCHIVE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicUnarchive(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicUnarchive(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNARCHIVE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicDelete(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicDelete(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_DELETE_FAILED"
            throw Exception(err)
        }
    }

    /**
     * pinOrder is passed to the transport unchanged, including null.
     */
    suspend fun chatTopicPin(chatId: String, topicId: String, pinOrder: Int? = null) {
        val result = TransportManager.api.chatTopicPin(chatId, topicId, pinOrder)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_PIN_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicUnpin(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicUnpin(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNPIN_FAILED"
            throw Exception(err)
        }
    }

    /**
     * orderedIds is forwarded as given, without checks for empty or duplicate ids.
     */
    suspend fun chatTopicReorderPinned(chatId: String, orderedIds: List<String>) {
        val result = TransportManager.api.chatTopicReorderPinned(chatId, orderedIds)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_REORDER_FAILED"
            throw Exception(err)
        }
    }

    /**
     * Three messages mark distinct failures: the server error or TOPIC_GET_FAILED, TOPIC_GET_EMPTY
     * when "topic" is missing, and TOPIC_GET_PARSE when parseTopic returns null.
     */
    suspend fun chatTopicGet(chatId: String, topicId: String): TopicModel {
        val result = TransportManager.api.chatTopicGet(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_GET_FAILED"
            throw Exception(err)
        }
        val topicObj = result["topic"]?.jsonObject ?: throw Exception("TOPIC_GET_EMPTY")
        return parseTopic(topicObj) ?: throw Exception("TOPIC_GET_PARSE")
    }

}
