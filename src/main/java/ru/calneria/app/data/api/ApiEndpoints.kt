package ru.calneria.app.data.api

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    private val json = Json {
        // Unknown fields in responses are skipped instead of failing decoding; with
        // coerceInputValues, a null or unknown enum value for a non-nullable property that has a
        // default becomes that default.
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private inline fun <reified T> JsonElement.decode(): T =
        json.decodeFromJsonElement<T>(this)

    /**
     * Регистрация через транспорт.
     */
    suspend fun register(email: String, password: String, displayName: String): LoginResponse {
        val element = TransportManager.api
            .register(email, password, displayName)
        return element.decode<LoginResponse>()
    }

    suspend fun login(email: String, password: String): LoginResponse {
        val element = TransportManager.api.login(email, password)
        return element.decode<LoginResponse>()
    }

    /**
     * Список диалогов.
     * Берётся из поля "chats" ответа; без него — пустой список.
     */
    suspend fun getChats(): List<ChatItem> {
        val response = TransportManager.api.getChats()
        // Only a missing key yields an empty list; a present but malformed value still throws on
        // decode.
        val chatsElement = response["chats"] ?: return emptyList()
        return chatsElement.decode<List<ChatItem>>()
    }

    /**
     * Последние сообщения в диалоге.
     */
    suspend fun getMessages(chatId: String, limit: Int = 50): List<MessageItem> {
        val response = TransportManager.api.getMessages(chatId, limit)
        val msgElement = response["messages"] ?: return emptyList()
        return msgElement.decode<List<MessageItem>>()
    }

    /**
     * Загружает более старые сообщения — до метки before.
     */
    suspend fun getMessagesOlder(
        chatId: String,
        before: String,
        limit: Int = 50,
    ): List<MessageItem> {
        val response = TransportManager.api
            .getMessages(chatId, limit, before)
        val msgElement = response["messages"] ?: return emptyList()
        return msgElement.decode<List<MessageItem>>()
    }

    /**
     * Отправка сообщения.
     * Если clientMsgId не задан, создаётся случайный UUID.
     */
    suspend fun sendMessage(
        chatId: String,
        text: String,
        replyTo: String? = null,
        clientMsgId: String? = null,
        broadcast: Boolean = false,
    ): MessageItem {
        // A given id is passed on unchanged; without one, each call generates a new id.
        val effectiveClientMsgId = clientMsgId ?: UUID.randomUUID().toString()
        val response = TransportManager.api
            .sendMessage(chatId, text, replyTo, effectiveClientMsgId, broadcast)
        // Unlike the list getters, a missing "message" is an error rather than an empty result.
        val msgElement = response["message"] ?: throw Exception("Пустой ответ")
        return msgElement.decode<MessageItem>()
    }

    suspend fun createChat(
        type: String,
        userId: String? = null,
        name: String? = null,
        memberIds: List<String>? = null,
    ): ChatItem {
        val response = TransportManager.api
            .createChat(type, userId, name, memberIds)
        val chatElement = response["chat"] ?: throw Exception("Пустой ответ")
        return chatElement.decode<ChatItem>()
    }

    /**
     * Создаёт групповой чат.
     * Агент возвращает {"chat_id": "..."} — извлекаем через jsonPrimitive.
     */
    suspend fun createGroupChat(chatType: String, name: String): String {
        val response = TransportManager.api.createGroupChat(chatType, name)
        // A missing or JSON-null chat_id throws; jsonPrimitive also throws if chat_id is an object
        // or array.
        return (response["chat_id"]?.jsonPrimitive?.contentOrNull)
            ?: throw Exception("Пустой chat_id в ответе")
    }

    /**
     * Выйти из группового чата.
     * Агент возвращает {"ok": true} или {"ok": false, "error": "..."}.
     */
    suspend fun leaveGroupChat(chatId: String) {
        val response = TransportManager.api.leaveGroupChat(chatId)
        // A missing, null or non-boolean "ok" counts as failure, since only a literal true passes
        // the == true check.
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            // A failure without a readable "error" still throws, using this fixed code as the
            // message.
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "LEAVE_FAILED"
            throw Exception(err)
        }
    }

}
