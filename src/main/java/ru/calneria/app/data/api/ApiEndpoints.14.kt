package ru.calneria.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// Wraps the transport API calls for contact groups, contacts, typing indicators, drafts and user presence.
object ApiEndpoints {
    /**
     * ignoreUnknownKeys lets responses carry fields the item classes lack. coerceInputValues swaps
     * a null or unknown enum value for the property's default where one exists, instead of
     * failing.
     */
    private val json: Json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    // ── Contact Groups ──

    suspend fun contactGroupsList(): List<ContactGroupItem> {
        val result = TransportManager.api.contactGroupsList()
        // A missing "groups" key gives an empty list, but a present value that doesn't decode
        // throws.
        val el = result["groups"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContactGroupItem.serializer()), el)
    }

    suspend fun contactGroupsCreate(name: String, color: String? = null): ContactGroupItem? {
        val result = TransportManager.api.contactGroupsCreate(name, color)
        // Returns null when the response has no "group" entry.
        val el = result["group"] ?: return null
        return json.decodeFromJsonElement(ContactGroupItem.serializer(), el)
    }

    suspend fun contactGroupsUpdate(groupId: String, name: String? = null, color: String? = null, sortOrder: Int? = null) {
        TransportManager.api.contactGroupsUpdate(groupId, name, color, sortOrder)
    }

    suspend fun contactGroupsDelete(groupId: String) {
        TransportManager.api.contactGroupsDelete(groupId)
    }

    suspend fun contactGroupsAddMember(groupId: String, contactUserId: String) {
        TransportManager.api.contactGroupsAddMember(groupId, contactUserId)
    }

    suspend fun contactGroupsRemoveMember(groupId: String, contactUserId: String) {
        TransportManager.api.contactGroupsRemoveMember(groupId, contactUserId)
    }

    suspend fun contactGroupsGetMemberGroups(contactUserId: String): List<ContactGroupItem> {
        val result = TransportManager.api.contactGroupsGetMemberGroups(contactUserId)
        val el = result["groups"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContactGroupItem.serializer()), el)
    }

    suspend fun contactsListFiltered(groupId: String? = null): List<FriendItem> {
        val result = TransportManager.api.contactsListFiltered(groupId)
        val el = result["friends"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(FriendItem.serializer()), el)
    }

    // ── Typing Indicators ────────────────────────────

    suspend fun setTyping(chatId: String) {
        // Typing signals are best-effort, so any failure is swallowed and never reaches the
        // caller.
        try { TransportManager.api.setTyping(chatId) } catch (e: Exception) {}
    }

    suspend fun clearTyping(chatId: String) {
        // Swallows failures the same way as setTyping.
        try { TransportManager.api.clearTyping(chatId) } catch (e: Exception) {}
    }

    // ── Drafts ────────────────────────────────────────

    /**
     * Save or update a message draft.
     */
    suspend fun draftsSet(chatId: String, content: String, updatedAt: String): JsonObject {
        return TransportManager.api.draftsSet(chatId, content, updatedAt)
    }

    /** Delete a draft for a specific chat. */
    suspend fun draftsDelete(chatId: String): JsonObject {
        return TransportManager.api.draftsDelete(chatId)
    }

    /**
     * List all drafts for the current user.
     */
    suspend fun draftsListMy(since: String? = null): List<DraftRow> {
        val result = TransportManager.api.draftsListMy(since)
        // A missing or non-array "drafts" value yields an empty list.
        val rows = result["drafts"] as? kotlinx.serialization.json.JsonArray
            ?: return emptyList()
        // Rows that are not objects or have no chat_id are dropped. A missing or JSON-null content
        // or updated_at becomes "", and source_device_id stays null. A non-primitive field value
        // still throws from jsonPrimitive.
        return rows.mapNotNull { row ->
            val obj = row as? kotlinx.serialization.json.JsonObject ?: return@mapNotNull null
            DraftRow(
                chatId = obj["chat_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                content = obj["content"]?.jsonPrimitive?.contentOrNull ?: "",
                updatedAt = obj["updated_at"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceDeviceId = obj["source_device_id"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }

    // ── Online Status ────────────────────────────────

    suspend fun getUserPresence(userIds: List<String>): List<PresenceInfo> {
        // An empty id list returns at once without a transport call.
        if (userIds.isEmpty()) return emptyList()
        val result = TransportManager.api.getUserPresence(userIds)
        val el = result["presence"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(PresenceInfo.serializer()), el)
    }

}
