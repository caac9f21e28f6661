package ru.calneria.app.data.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    suspend fun chatRoleGet(roleId: String): RoleDetailsResp {
        val obj = TransportManager.api.chatRoleGet(roleId)
        // Only a literal boolean true counts as success; a missing or non-boolean "ok" fails too,
        // with the server's "error" text as the message when present.
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "ROLE_GET_FAILED")
        }
        // A missing role object fails the call, but missing "permission_keys" yields an empty
        // list.
        val roleObj = obj["role"]?.jsonObject ?: throw Exception("empty role")
        val keysArr = obj["permission_keys"]?.jsonArray ?: JsonArray(emptyList())
        // Absent role fields fall back to "", "#3498db", false or 0; only badgeEmoji and title
        // stay null.
        return RoleDetailsResp(
            role = ChatRoleInfo(
                roleId = roleObj["role_id"]?.jsonPrimitive?.contentOrNull ?: "",
                name = roleObj["name"]?.jsonPrimitive?.contentOrNull ?: "",
                color = roleObj["color"]?.jsonPrimitive?.contentOrNull ?: "#3498db",
                badgeEmoji = roleObj["badge_emoji"]?.jsonPrimitive?.contentOrNull,
                title = roleObj["title"]?.jsonPrimitive?.contentOrNull,
                isBuiltin = roleObj["is_builtin"]?.jsonPrimitive?.booleanOrNull ?: false,
                sortOrder = roleObj["sort_order"]?.jsonPrimitive?.intOrNull ?: 0,
                memberCount = roleObj["member_count"]?.jsonPrimitive?.intOrNull ?: 0,
            ),
            permissionKeys = keysArr.mapNotNull { it.jsonPrimitive.contentOrNull },
        )
    }

    suspend fun chatRoleUpdate(
        roleId: String,
        name: String? = null,
        color: String? = null,
        badgeEmoji: String? = null,
        title: String? = null,
        sortOrder: Int? = null,
    ) {
        val obj = TransportManager.api.chatRoleUpdate(roleId, name, color, badgeEmoji, title, sortOrder)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "ROLE_UPDATE_FAILED")
        }
    }

    suspend fun chatRoleSetPermissions(roleId: String, permissionKeys: List<String>) {
        val obj = TransportManager.api.chatRoleSetPermissions(roleId, permissionKeys)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "ROLE_SET_PERMISSIONS_FAILED")
        }
    }

    suspend fun chatParticipantPermissions(chatId: String, userId: String): ParticipantPermissionsResp {
        val obj = TransportManager.api.chatParticipantPermissions(chatId, userId)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            // Unlike the other calls, a failed response is not thrown but returned as empty lists,
            // so callers cannot tell a failure from a participant with no permissions or roles.
            return ParticipantPermissionsResp(emptyList(), emptyList())
        }
        val permsArr = obj["permissions"]?.jsonArray ?: JsonArray(emptyList())
        val rolesArr = obj["roles"]?.jsonArray ?: JsonArray(emptyList())
        // JSON null entries are dropped, while a nested object or array entry throws.
        return ParticipantPermissionsResp(
            permissions = permsArr.mapNotNull { it.jsonPrimitive.contentOrNull },
            roles = rolesArr.mapNotNull {
                // A non-object entry throws and fails the whole call.
                val rObj = it.jsonObject
                // Roles without an id are skipped
                val rid = rObj["role_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                RoleRef(roleId = rid, name = rObj["name"]?.jsonPrimitive?.contentOrNull ?: "")
            },
        )
    }

}
