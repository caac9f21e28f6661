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

    suspend fun permissionsCatalogList(): List<CatalogEntry> {
        val resp = TransportManager.api.permissionsCatalogList()
        // A missing or non-boolean "ok" counts as failure, so the caller gets an empty catalog
        // instead of an exception.
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyList()
        // "entries" is read first; "catalog" is used only when "entries" is absent or not an
        // array.
        val entries = resp["entries"]?.jsonArray ?: resp["catalog"]?.jsonArray
            ?: return emptyList()
        return entries.mapNotNull { elem ->
            val obj = elem.jsonObject
            // Rows without an action key are dropped, since the key identifies the entry.
            val key = obj["action_key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val gk  = obj["group_kind"]?.jsonPrimitive?.contentOrNull ?: "member"
            // Label falls back to the plain label, then to the action key itself
            val lbl = obj["ru_label"]?.jsonPrimitive?.contentOrNull
                ?: obj["label"]?.jsonPrimitive?.contentOrNull
                ?: obj["action_key"]?.jsonPrimitive?.contentOrNull ?: ""
            val def = obj["default_for_base"]?.jsonPrimitive?.booleanOrNull == true
            // Entries with no display order get 0.
            val ord = obj["display_order"]?.jsonPrimitive?.intOrNull ?: 0
            CatalogEntry(key, gk, lbl, def, ord)
        }
    }

    // --- Admin log ---

    suspend fun chatAdminLogList(
        chatId: String,
        periodFrom: String? = null, periodTo: String? = null,
        actorUserId: String? = null, targetUserId: String? = null,
        category: String? = null, textSearch: String? = null,
        limit: Int = 200, beforeId: String? = null,
    ): AdminLogListResp {
        val resp = TransportManager.api.chatAdminLogList(
            chatId, periodFrom, periodTo, actorUserId, targetUserId, category, textSearch, limit, beforeId
        )
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return AdminLogListResp(emptyList(), null)
        // An absent "entries" gives an empty page, but "next_cursor" is still read.
        val entries = resp["entries"]?.jsonArray ?: JsonArray(emptyList())
        return AdminLogListResp(
            entries = entries.mapNotNull { elem ->
                val obj = elem.jsonObject
                AdminLogEntry(
                    id              = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                    category        = obj["category"]?.jsonPrimitive?.contentOrNull ?: "",
                    action          = obj["action"]?.jsonPrimitive?.contentOrNull ?: "",
                    actorUserId     = obj["actor_user_id"]?.jsonPrimitive?.contentOrNull,
                    actorName       = obj["actor_name"]?.jsonPrimitive?.contentOrNull,
                    targetUserId    = obj["target_user_id"]?.jsonPrimitive?.contentOrNull,
                    targetName      = obj["target_name"]?.jsonPrimitive?.contentOrNull,
                    targetMessageId = obj["target_message_id"]?.jsonPrimitive?.contentOrNull,
                    targetTopicId   = obj["target_topic_id"]?.jsonPrimitive?.contentOrNull,
                    payload         = obj["payload"],
                    createdAt       = obj["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            },
            nextCursor = resp["next_cursor"]?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun chatAdminLogCategoryCounts(
        chatId: String,
        periodFrom: String? = null, periodTo: String? = null,
        actorUserId: String? = null, targetUserId: String? = null,
        textSearch: String? = null,
    ): Map<String, Int> {
        val resp = TransportManager.api.chatAdminLogCategoryCounts(
            chatId, periodFrom, periodTo, actorUserId, targetUserId, textSearch
        )
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyMap()
        // "counts" wins over "category_counts"; any count that is not an integer becomes 0.
        val counts = resp["counts"]?.jsonObject ?: resp["category_counts"]?.jsonObject
            ?: return emptyMap()
        return counts.mapValues { (_, v) -> v.jsonPrimitive.intOrNull ?: 0 }
    }

    suspend fun chatAdminLogRevert(entryId: String) {
        val resp = TransportManager.api.chatAdminLogRevert(entryId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        // Unlike the list calls, a failed revert throws, carrying the server's "error" text or
        // "REVERT_FAILED" when none is given.
        if (!ok) throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "REVERT_FAILED")
    }

}
