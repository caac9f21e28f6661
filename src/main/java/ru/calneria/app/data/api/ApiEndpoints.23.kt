package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// Calls that wrap the transport API for invite links and join requests,
// with their checks on the JSON replies.
object ApiEndpoints {

    /**
     * Extra server fields are ignored. With coerceInputValues, a null or unknown enum value falls
     * back to the property's default where one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Accept invite link join. Returns the server reply.
     */
    suspend fun inviteLinkJoin(token: String): JsonObject {
        val resp = TransportManager.api.inviteLinkJoin(token)
        requireOk(resp)
        return resp
    }

    // ── Join Requests ──────────────────────────────────────

    /**
     * Отправить запрос на вступление.
     * Возвращает `request_id`.
     *
     * Ошибки: текст поля `error` ответа, REQUEST_MISSING, REQUEST_ID_MISSING
     */
    suspend fun joinRequestSubmit(chatId: String, message: String? = null): String {
        val resp = TransportManager.api.joinRequestSubmit(chatId, message)
        // Only a JSON boolean true counts as success. A missing or null "ok" is a failure, and the
        // error text falls back to "unknown".
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        // Even when ok is true, a missing request object or id still throws.
        val request = resp["request"]?.jsonObject ?: throw Exception("REQUEST_MISSING")
        return request["request_id"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("REQUEST_ID_MISSING")
    }

    /**
     * Список запросов в группе.
     * @param status фильтр по статусу, null — все
     */
    suspend fun joinRequestList(chatId: String, status: String? = null): List<JoinRequestDto> {
        val resp = TransportManager.api.joinRequestList(chatId, status)
        requireOk(resp)
        // A reply with no "requests" key gives an empty list instead of an error. Entries are
        // decoded with the lenient settings above.
        return json.decodeFromJsonElement(resp["requests"] ?: return emptyList())
    }

    /** Одобрить запрос. */
    suspend fun joinRequestApprove(requestId: String) {
        val resp = TransportManager.api.joinRequestApprove(requestId)
        requireOk(resp)
    }

    /** Одобрить несколько запросов. */
    suspend fun joinRequestApproveBulk(requestIds: List<String>): Pair<List<String>, List<String>> {
        val resp = TransportManager.api.joinRequestApproveBulk(requestIds)
        requireOk(resp)
        // A missing array gives an empty list, and JSON null entries are dropped. An entry that is
        // an object or array throws, as does a non-array value.
        val approved = resp["approved"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val failed = resp["failed"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return Pair(approved, failed)
    }

    /** Отклонить запрос. */
    suspend fun joinRequestReject(requestId: String) {
        val resp = TransportManager.api.joinRequestReject(requestId)
        requireOk(resp)
    }

    /** Отклонить несколько запросов. */
    suspend fun joinRequestRejectBulk(requestIds: List<String>): Pair<List<String>, List<String>> {
        val resp = TransportManager.api.joinRequestRejectBulk(requestIds)
        requireOk(resp)
        val rejected = resp["rejected"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val failed = resp["failed"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return Pair(rejected, failed)
    }

    /** Отправить ссылку восстановления. */
    suspend fun joinRequestSendRestoreLink(requestId: String) {
        val resp = TransportManager.api.joinRequestSendRestoreLink(requestId)
        requireOk(resp)
    }

    /**
     * Расширенные данные чата.
     *
     * Возвращает ответ сервера как есть, без проверки `ok`.
     */
    suspend fun getChatInfoExtended(chatId: String): JsonObject {
        // Callers must check "ok" themselves.
        return TransportManager.api.getChatInfoExtended(chatId)
    }

}
