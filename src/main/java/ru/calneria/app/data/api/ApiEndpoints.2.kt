package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {
    /**
     * Extra server fields are ignored. Nulls or unknown enum values fall back to property defaults
     * instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    suspend fun deleteGroupChat(chatId: String, password: String) {
        val response = TransportManager.api.deleteGroupChat(chatId, password)
        // A missing or non-boolean "ok" counts as failure. The server's "error" text becomes the
        // exception message, or a fixed code if it is absent.
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "DELETE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatSelfJoin(chatId: String): SelfJoinResp {
        val response = TransportManager.api.chatSelfJoin(chatId)
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "SELF_JOIN_FAILED"
            throw Exception(err)
        }
        // An absent "status" becomes an empty string, never null.
        return SelfJoinResp(
            status = response["status"]?.jsonPrimitive?.contentOrNull ?: "",
            participantId = response["participant_id"]?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun transferOwnershipInitiate(chatId: String, recipientUserId: String) {
        val response = TransportManager.api.transferOwnershipInitiate(chatId, recipientUserId)
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "INITIATE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun transferOwnershipCancel(chatId: String) {
        val response = TransportManager.api.transferOwnershipCancel(chatId)
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "CANCEL_FAILED"
            throw Exception(err)
        }
    }

    suspend fun ownerLeaveChat(chatId: String, recipientUserId: String) {
        val response = TransportManager.api.ownerLeaveChat(chatId, recipientUserId)
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "OWNER_LEAVE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun searchUsers(query: String): List<UserSearchResult> {
        val response = TransportManager.api.searchUsers(query)
        // A missing "users" key yields an empty list, but a malformed array still throws.
        val array = response["users"] ?: return emptyList()
        return json.decodeFromJsonElement(array)
    }

    suspend fun getNewMessages(chatId: String, after: String?): List<MessageItem> {
        val response = TransportManager.api.getMessages(chatId, 100)
        val array = response["messages"] ?: return emptyList()
        return json.decodeFromJsonElement<List<MessageItem>>(array)
    }

    suspend fun markChatRead(chatId: String) {
        // The response is not checked, so a server-side refusal passes silently.
        TransportManager.api.markRead(chatId)
    }

    suspend fun getReadReceipts(messageId: String): List<ReadReceiptEntry> {
        // Any failure, whether transport or decoding, returns an empty list, so callers cannot
        // tell "no readers" from an error.
        return try {
            val response = TransportManager.api.getReadReceipts(messageId)
            val array = response["readers"] ?: return emptyList()
            json.decodeFromJsonElement(array)
        } catch (e: Exception) {
            emptyList()
        }
    }
}
