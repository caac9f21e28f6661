/*
 * Keeps an in-memory copy of the user's chat folders and their display settings, exposed as
 * read-only state flows that change only when a server reply is parsed. Create, update and delete
 * send their request first and then call reload, so the folder list shows what the server
 * returned, not local edits. The request helper passes each reply payload to
 * ApiEndpoints.requireOk before the payload is read. Parsing falls back to defaults for missing or
 * mistyped fields instead of rejecting the whole reply.
 */
package ru.calneria.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.transport.TransportManager

/**
 * Папки списка чатов и параметры их полосы. Списки приходят с сервера в [reload] и
 * [reloadSettings]; изменения уходят на сервер и подтягиваются заново.
 */
object FoldersRepository {

    /**
     * Only reload writes this, and it replaces the whole list at once.
     */
    private val _folders = MutableStateFlow<List<Folder>>(emptyList())
    val folders: StateFlow<List<Folder>> = _folders.asStateFlow()

    /**
     * Holds FolderSettings defaults until reloadSettings first completes.
     */
    private val _settings = MutableStateFlow(FolderSettings())
    val settings: StateFlow<FolderSettings> = _settings.asStateFlow()

    suspend fun create(name: String, icon: String?, rules: FolderRules) {
        TransportManager.api.createFolder(name = name, icon = icon, rules = rules.toJson())
        reload()
    }

    /**
     * Works like create: the server write comes first, then a full reload, so if the write throws,
     * reload is skipped and the list stays unchanged.
     */
    suspend fun update(id: String, name: String, icon: String?, rules: FolderRules) {
        TransportManager.api.updateFolder(id, true, name, icon, rules.toJson())
        reload()
    }

    suspend fun deleteFolder(id: String) {
        request("delete_folder", buildJsonObject { put("folder_id", id) })
        reload()
    }

    suspend fun reload() {
        // If the reply has no folders array, the method returns early and keeps the previous list
        // rather than clearing it.
        val arr = request("get_folders", JsonObject(emptyMap()))["folders"] as? JsonArray ?: return
        _folders.value = arr.filterIsInstance<JsonObject>().mapNotNull { o ->
            val rules = o["rules"] as? JsonObject
            // Entries without an id are dropped, a missing icon becomes "Folder", a missing
            // position becomes 0, and pins without chat_id are skipped. sortedBy is stable, so two
            // folders at position 0 keep the server's order.
            Folder(
                id = o.str("id") ?: return@mapNotNull null,
                name = o.str("name"),
                icon = o.str("icon") ?: "Folder",
                position = o.int("position"),
                rules = FolderRules(
                    includeTypes = rules.strings("include_types"),
                    includeChats = rules.strings("include_chats"),
                    includeOrgs = rules.strings("include_orgs"),
                    excludeTypes = rules.strings("exclude_types"),
                    excludeChats = rules.strings("exclude_chats"),
                    excludeOrgs = rules.strings("exclude_orgs"),
                ),
                pins = (o["pins"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { p ->
                    FolderPin(p.str("chat_id") ?: return@mapNotNull null, p.int("position"))
                },
            )
        }.sortedBy { it.position }
    }

    suspend fun reloadSettings() {
        val o = request("get_user_folder_settings", JsonObject(emptyMap()))
        val d = FolderSettings()
        // Each field falls back on its own, so a reply holding only strip_width 90 gives width 90,
        // showNames true and swipeBetween false.
        _settings.value = FolderSettings(
            stripWidth = (o["strip_width"] as? JsonPrimitive)?.intOrNull ?: d.stripWidth,
            showNames = (o["show_names"] as? JsonPrimitive)?.booleanOrNull ?: d.showNames,
            swipeBetween = (o["swipe_between"] as? JsonPrimitive)?.booleanOrNull ?: d.swipeBetween,
        )
    }

    // Списка, настроек и удаления нет среди методов TransportApi — запрос идёт напрямую.
    private suspend fun request(method: String, payload: JsonObject): JsonObject =
        TransportManager.transport.sendRequest(method, payload).payload.also { ApiEndpoints.requireOk(it) }

    /**
     * Yields null when the key is absent, holds an array or object, or holds JSON null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Absent, non-primitive or non-integer values all become 0.
     */
    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

    /**
     * Takes a nullable receiver so reload can pass a missing rules object and get empty lists.
     * Non-primitive array items are skipped.
     */
    private fun JsonObject?.strings(key: String) =
        (this?.get(key) as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

/** Правила папки в виде JSON-объекта со списками строк. */
fun FolderRules.toJson(): JsonObject = buildJsonObject {
    // All six keys are always written, even when a list is empty.
    put("include_types", buildJsonArray { includeTypes.forEach { add(JsonPrimitive(it)) } })
    put("include_chats", buildJsonArray { includeChats.forEach { add(JsonPrimitive(it)) } })
    put("include_orgs", buildJsonArray { includeOrgs.forEach { add(JsonPrimitive(it)) } })
    put("exclude_types", buildJsonArray { excludeTypes.forEach { add(JsonPrimitive(it)) } })
    put("exclude_chats", buildJsonArray { excludeChats.forEach { add(JsonPrimitive(it)) } })
    put("exclude_orgs", buildJsonArray { excludeOrgs.forEach { add(JsonPrimitive(it)) } })
}
