package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// Calls for paired chat visibility roles, paired presets and invite links, each routed
// through the transport API and checked with requireOk before its response is decoded.
object ApiEndpoints {

    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs don't declare; coerceInputValues
     * makes a null or unknown enum value fall back to the property's default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // Paired chat visibility

    suspend fun pairedGetVisibilityRoles(pairedChatId: String): List<String> {
        val resp = TransportManager.api.pairedGetVisibilityRoles(pairedChatId)
        // Checked before any field is read, so a failed call surfaces from requireOk rather than
        // as a missing-key error.
        requireOk(resp)
        // A missing "role_ids" yields an empty list, but a present non-array value throws from
        // jsonArray; entries whose id is null, including JSON null, are dropped.
        val arr = resp["role_ids"] ?: return emptyList()
        // Entries are either objects carrying "role_id" or plain string ids.
        return arr.jsonArray.mapNotNull { el ->
            (el as? JsonObject)?.get("role_id")?.jsonPrimitive?.contentOrNull
                ?: (el as? JsonPrimitive)?.contentOrNull
        }
    }

    // Paired preset visibility

    suspend fun privatePairedPresetGet(mainChatId: String): PairedPresetDto {
        val resp = TransportManager.api.privatePairedPresetGet(mainChatId)
        requireOk(resp)
        // An ok response without "preset" is treated as an error, not as an empty preset.
        return json.decodeFromJsonElement(resp["preset"] ?: throw Exception("PRESET_MISSING"))
    }

    suspend fun privatePairedPresetSet(mainChatId: String, roleIds: List<String>) {
        requireOk(TransportManager.api.privatePairedPresetSet(mainChatId, roleIds))
    }

    // Invite links

    suspend fun inviteLinkCreate(
        chatId: String, vanityName: String? = null, maxUses: Int? = null,
        expiresAt: String? = null, requiresApproval: Boolean = false,
    ): InviteLinkDto {
        val resp = TransportManager.api.inviteLinkCreate(chatId, vanityName, maxUses, expiresAt, requiresApproval)
        requireOk(resp)
        return json.decodeFromJsonElement(resp["link"] ?: throw Exception("LINK_MISSING"))
    }

    suspend fun inviteLinkCreatePersonal(
        chatId: String, boundUserId: String, ttlDays: Long? = null,
    ): InviteLinkDto {
        val resp = TransportManager.api.inviteLinkCreatePersonal(chatId, boundUserId, ttlDays)
        requireOk(resp)
        return json.decodeFromJsonElement(resp["link"] ?: throw Exception("LINK_MISSING"))
    }

    suspend fun inviteLinkRevoke(linkId: String) {
        requireOk(TransportManager.api.inviteLinkRevoke(linkId))
    }

    suspend fun inviteLinkList(chatId: String): List<InviteLinkDto> {
        val resp = TransportManager.api.inviteLinkList(chatId)
        requireOk(resp)
        // Absent "links" means no links; unlike the single-link calls, this does not throw.
        val arr = resp["links"] ?: return emptyList()
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(InviteLinkDto.serializer()), arr)
    }

    suspend fun inviteLinkUses(linkId: String): List<InviteUseEntry> {
        val resp = TransportManager.api.inviteLinkUses(linkId)
        requireOk(resp)
        val arr = resp["uses"] ?: return emptyList()
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(InviteUseEntry.serializer()), arr)
    }

    suspend fun inviteLinkGetByToken(token: String): InviteLinkPreviewDto {
        val resp = TransportManager.api.inviteLinkGetByToken(token)
        requireOk(resp)
        return json.decodeFromJsonElement(resp["preview"] ?: throw Exception("PREVIEW_MISSING"))
    }

}
