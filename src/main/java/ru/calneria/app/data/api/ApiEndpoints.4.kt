package ru.calneria.app.data.api

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    // ── Chat Roles ──────────────────────────────────────────

    suspend fun chatRoleAssign(chatId: String, userId: String, roleId: String) {
        val response = TransportManager.api.chatRoleAssign(chatId, userId, roleId)
        // A missing, null or non-boolean "ok" counts as failure; the server's "error" text is
        // thrown, else the fixed code.
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) {
            throw Exception(response["error"]?.jsonPrimitive?.contentOrNull ?: "ASSIGN_ROLE_FAILED")
        }
    }

    suspend fun chatRoleUnassign(chatId: String, userId: String, roleId: String) {
        val response = TransportManager.api.chatRoleUnassign(chatId, userId, roleId)
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) {
            throw Exception(response["error"]?.jsonPrimitive?.contentOrNull ?: "UNASSIGN_ROLE_FAILED")
        }
    }

    suspend fun chatRolesList(chatId: String): List<ChatRoleInfo> {
        val response = TransportManager.api.chatRolesList(chatId)
        // Unlike assign and unassign, the list calls never throw on a server refusal: a missing or
        // false "ok" yields an empty list, indistinguishable from having no roles.
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) return emptyList()
        val rolesJson = response["roles"]?.jsonArray ?: return emptyList()
        // Entries without a role_id are skipped.
        return rolesJson.mapNotNull { item ->
            val obj = item.jsonObject
            // An array item that is not a JSON object makes jsonObject throw rather than being
            // skipped.
            ChatRoleInfo(
                roleId = obj["role_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "",
                color = obj["color"]?.jsonPrimitive?.contentOrNull ?: "#3498db",
                badgeEmoji = obj["badge_emoji"]?.jsonPrimitive?.contentOrNull,
                title = obj["title"]?.jsonPrimitive?.contentOrNull,
                isBuiltin = obj["is_builtin"]?.jsonPrimitive?.booleanOrNull ?: false,
                sortOrder = obj["sort_order"]?.jsonPrimitive?.intOrNull ?: 0,
                memberCount = obj["member_count"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
    }

    suspend fun chatUserRolesList(chatId: String, userId: String): List<String> {
        val response = TransportManager.api.chatUserRolesList(chatId, userId)
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) return emptyList()
        // JSON null ids are dropped; a nested array or object throws.
        return response["role_ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    }

}
