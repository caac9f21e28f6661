package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Обёртки над API-эндпоинтами.
 * Все вызовы идут через роутер транспортов (см. [TransportManager]).
 */
object ApiEndpoints {
    /**
     * Unknown server fields are ignored, and a null or unknown enum value falls back to the
     * property's default where one exists, so extra or empty response fields do not fail decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // --- Управление чатами ---
    /** Владелец блокирует пользователя в чате. */
    suspend fun banUserInChat(chatId: String, targetUserId: String, reason: String) {
        val r = TransportManager.api.banUserInChat(chatId, targetUserId, reason)
        // Only a literal boolean true counts as success; a missing, null or non-boolean "ok"
        // throws, with the server's "error" text or a fixed code.
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "BAN_FAILED")
        }
    }


    /** Владелец разбанил пользователя в чате. */
    suspend fun unbanUserInChat(chatId: String, targetUserId: String) {
        val r = TransportManager.api.unbanUserInChat(chatId, targetUserId)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "UNBAN_FAILED")
        }
    }


    /** Владелец исключает участника из чата. */
    suspend fun kickUserInChat(chatId: String, targetUserId: String) {
        val r = TransportManager.api.kickUserInChat(chatId, targetUserId)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "KICK_FAILED")
        }
    }


    /**
     * Список банов в чате (владелец).
     * Возвращает множество user_id забаненных; пустое множество, если запрос не удался.
     */
    suspend fun listChatBans(chatId: String): Set<String> {
        val r = TransportManager.api.listChatBans(chatId)
        // Unlike ban or kick, a failed request returns an empty set, so callers cannot tell
        // failure from a chat without bans.
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            return emptySet()
        }
        // Entries without a string "user_id" are dropped and duplicate ids collapse into one.
        return r["bans"]?.jsonArray
            ?.mapNotNull { it.jsonObject["user_id"]?.jsonPrimitive?.contentOrNull }
            ?.toSet()
            ?: emptySet()
    }

    // --- Управление контентом ---
    /**
     * Владелец очищает сообщения/треки/лайки пользователя за период.
     * Возвращает количество удалённых событий (0, если сервер его не вернул).
     */
    suspend fun purgeUserContentInChat(chatId: String, targetUserId: String, periodSeconds: Long): Int {
        val r = TransportManager.api.purgeUserContentInChat(chatId, targetUserId, periodSeconds)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "PURGE_FAILED")
        }
        // A missing or non-integer "deleted" gives 0 even after success.
        return r["deleted"]?.jsonPrimitive?.intOrNull ?: 0
    }




    // --- Обновления ---
    /** Получить обновления начиная с [since]. */
    suspend fun getUpdates(since: String): UpdatesResponse {
        val raw = TransportManager.api.getUpdates(since)
        // Nothing checks "ok" here; the response is decoded as it is.
        return json.decodeFromJsonElement(UpdatesResponse.serializer(), raw)
    }

    /** Обновить свой профиль строковыми полями. */
    suspend fun updateProfile(fields: Map<String, String>): UpdateProfileResponse {
        val body = buildJsonObject { fields.forEach { (k, v) -> put(k, JsonPrimitive(v)) } }
        val raw = TransportManager.api.updateProfile(body)
        return json.decodeFromJsonElement(UpdateProfileResponse.serializer(), raw)
    }

    /**
     * Обновить профиль с поддержкой boolean-полей
     */
    suspend fun updateProfileMixed(
        stringFields: Map<String, String> = emptyMap(),
        boolFields: Map<String, Boolean> = emptyMap(),
    ): UpdateProfileResponse {
        val body = buildJsonObject {
            stringFields.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
            // Boolean fields go in after string fields, so a key in both maps is sent as the
            // boolean.
            boolFields.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
        }
        val raw = TransportManager.api.updateProfile(body)
        return json.decodeFromJsonElement(UpdateProfileResponse.serializer(), raw)
    }
}
