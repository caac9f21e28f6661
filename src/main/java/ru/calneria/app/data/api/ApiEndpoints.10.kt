package ru.calneria.app.data.api

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {
    // ── Дополнительные данные ───────────────────────────────────────────────────────

    suspend fun listChatBansDetailed(chatId: String): List<BanEntry> {
        val resp = TransportManager.api.listChatBans(chatId)
        // Only a boolean true counts as success. A missing or non-boolean "ok" is treated as
        // failure, and the caller gets an empty list, just as for a chat with no bans.
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyList()
        val arr = resp["bans"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { element ->
            val obj = element.jsonObject
            // Entries without a user_id are dropped. The other fields may be null.
            val userId = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            BanEntry(
                userId          = userId,
                displayName     = obj["display_name"]?.jsonPrimitive?.contentOrNull,
                bannedAt        = obj["banned_at"]?.jsonPrimitive?.contentOrNull,
                bannedUntil     = obj["banned_until"]?.jsonPrimitive?.contentOrNull,
                bannedByUserId  = obj["banned_by_user_id"]?.jsonPrimitive?.contentOrNull,
                reason          = obj["reason"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }

    suspend fun listChatMutesDetailed(chatId: String): List<MuteEntry> {
        val resp = TransportManager.api.listChatMutes(chatId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyList()
        val arr = resp["mutes"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { element ->
            val obj = element.jsonObject
            val userId = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            MuteEntry(
                userId          = userId,
                displayName     = obj["display_name"]?.jsonPrimitive?.contentOrNull,
                mutedAt         = obj["muted_at"]?.jsonPrimitive?.contentOrNull,
                expiresAt       = obj["expires_at"]?.jsonPrimitive?.contentOrNull,
                mutedByUserId   = obj["muted_by_user_id"]?.jsonPrimitive?.contentOrNull,
                reason          = obj["reason"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }

    suspend fun muteUserInChat(
        chatId:    String,
        targetUserId: String,
        durationSeconds: Long,
    ) {
        val resp = TransportManager.api.muteUserInChat(chatId, targetUserId, durationSeconds)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            // The server's error text becomes the exception message. The fixed code is used only
            // when the reply has no "error".
            val reason = resp["error"]?.jsonPrimitive?.contentOrNull ?: "MUTE_FAILED"
            throw Exception(reason)
        }
    }

    suspend fun unmuteUserInChat(chatId: String, targetUserId: String) {
        val resp = TransportManager.api.unmuteUserInChat(chatId, targetUserId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val reason = resp["error"]?.jsonPrimitive?.contentOrNull ?: "UNMUTE_FAILED"
            throw Exception(reason)
        }
    }

    /** Возвращает userId → expiresAt (пустая строка, если срок не указан). */
    suspend fun listChatMutes(chatId: String): Map<String, String> {
        val resp = TransportManager.api.listChatMutes(chatId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        // An error reply and a chat with no mutes both return an empty map, so callers cannot tell
        // them apart.
        if (!ok) return emptyMap()
        val arr = resp["mutes"]?.jsonArray ?: return emptyMap()
        return buildMap {
            for (element in arr) {
                val obj    = element.jsonObject
                val userId = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: continue
                // A missing expiry is stored as an empty string rather than null, so callers must
                // test for "". A repeated user_id keeps only its last expiry.
                val exp    = obj["expires_at"]?.jsonPrimitive?.contentOrNull ?: ""
                put(userId, exp)
            }
        }
    }

}
