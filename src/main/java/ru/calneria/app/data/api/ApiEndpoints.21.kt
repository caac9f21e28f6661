package ru.calneria.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    /**
     * ignoreUnknownKeys lets extra server fields pass without failing decoding. coerceInputValues
     * makes a null or unknown enum value fall back to the property's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    suspend fun cancelScheduledMessage(scheduledId: String) {

        val resp = TransportManager.api.cancelScheduledMessage(scheduledId)
        // A missing or non-boolean "ok" counts as failure, the same rule requireOk applies.
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        }
    }

    suspend fun editScheduledMessage(
        scheduledId: String,
        newText: String? = null,
        newScheduledFor: String? = null,
        newReplyTo: String? = null
    ) {

        // The argument after newText is always sent as null, so callers of this wrapper cannot set
        // it.
        val resp = TransportManager.api.editScheduledMessage(
            scheduledId, newText, null, newScheduledFor, newReplyTo
        )
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        }
    }

    // Throws with the server's error text unless the reply carries ok = true.
    private fun requireOk(resp: JsonObject) {
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        }
    }

    // ---- Parallel / paired chats ----

    suspend fun pairedAttach(mainChatId: String, name: String, isPrivate: Boolean): PairedDto {

        val resp = TransportManager.api.pairedAttach(mainChatId, name, isPrivate)
        requireOk(resp)
        // Unlike pairedList, a reply without "paired" is an error here, since a DTO must be
        // returned.
        val el = resp["paired"] ?: throw Exception("PAIRED_MISSING")
        return json.decodeFromJsonElement(PairedDto.serializer(), el)
    }

    suspend fun pairedFreeze(pairedChatId: String) {

        val resp = TransportManager.api.pairedFreeze(pairedChatId)
        requireOk(resp)
    }

    suspend fun pairedUnfreeze(pairedChatId: String) {

        val resp = TransportManager.api.pairedUnfreeze(pairedChatId)
        requireOk(resp)
    }

    suspend fun pairedDelete(pairedChatId: String, password: String?) {

        val resp = TransportManager.api.pairedDelete(pairedChatId, password)
        requireOk(resp)
    }

    suspend fun pairedList(mainChatId: String): List<PairedDto> {

        val resp = TransportManager.api.pairedList(mainChatId)
        requireOk(resp)
        // A missing "paired" field means no paired chats and yields an empty list rather than an
        // error.
        val arr = resp["paired"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(PairedDto.serializer()), arr)
    }

    suspend fun pairedSetVisibilityRoles(pairedChatId: String, roleIds: List<String>) {

        val resp = TransportManager.api.pairedSetVisibilityRoles(pairedChatId, roleIds)
        requireOk(resp)
    }
}
