package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    /**
     * Unknown keys are skipped. Nulls or unknown enum values for fields that have defaults fall
     * back to those defaults instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    suspend fun getProfile(): UserProfile {
        val r = TransportManager.api.getProfile() as JsonObject
        val profileElem = r["profile"] ?: throw Exception("Профиль не найден")
        return json.decodeFromJsonElement(UserProfile.serializer(), profileElem)
    }

    suspend fun heartbeat() {
    }

    suspend fun getChatMembers(chatId: String): List<ChatMember> {
        val r = TransportManager.api.getChatMembers(chatId) as JsonObject
        // A missing "members" key yields an empty list. A missing profile throws instead.
        val membersElem = r["members"] ?: return emptyList()
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(ChatMember.serializer()), membersElem)
    }

    suspend fun addChatMember(chatId: String, userId: String) {
        val r = TransportManager.api.addChatMember(chatId, userId) as JsonObject
        // Success is either a JSON boolean true or the string "true". Anything else, including a
        // missing "ok", throws the server's "error" text or a fixed code.
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true && r["ok"]?.jsonPrimitive?.contentOrNull != "true") {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "ADD_MEMBER_FAILED")
        }
    }

    suspend fun removeChatMember(chatId: String, userId: String) {
        val r = TransportManager.api.removeChatMember(chatId, userId) as JsonObject
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true && r["ok"]?.jsonPrimitive?.contentOrNull != "true") {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "REMOVE_MEMBER_FAILED")
        }
    }

    // ── Roles ───────────────────────────────────────────────────────────────────

    suspend fun chatRoleCreate(chatId: String, name: String, color: String? = null, badgeEmoji: String? = null, title: String? = null): ChatRoleInfo {
        val r = TransportManager.api.chatRoleCreate(chatId, name, color, badgeEmoji, title) as JsonObject
        // Only a JSON boolean true counts here. A string "true" is treated as failure, unlike the
        // member calls.
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "CREATE_ROLE_FAILED")
        }
        val role = r["role"]?.jsonObject ?: throw Exception("empty role")
        // Missing fields become "" and color "#3498db". isBuiltin stays false unless it is a
        // boolean true.
        return ChatRoleInfo(
            id = role["role_id"]?.jsonPrimitive?.contentOrNull ?: "",
            name = role["name"]?.jsonPrimitive?.contentOrNull ?: "",
            color = role["color"]?.jsonPrimitive?.contentOrNull ?: "#3498db",
            badgeEmoji = role["badge_emoji"]?.jsonPrimitive?.contentOrNull,
            title = role["title"]?.jsonPrimitive?.contentOrNull,
            isBuiltin = role["is_builtin"]?.jsonPrimitive?.booleanOrNull == true,
        )
    }

    suspend fun chatRoleDelete(chatId: String, roleId: String) {
        val r = TransportManager.api.chatRoleDelete(chatId, roleId) as JsonObject
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "DELETE_ROLE_FAILED")
        }
    }

}
