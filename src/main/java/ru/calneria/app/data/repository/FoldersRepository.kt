package ru.calneria.app.data.repository

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/** Правила папки в виде JSON-объекта со списками строк. */
fun FolderRules.toJson(): JsonObject = buildJsonObject {
    // Every key is always written, so an empty list becomes [] rather than a missing key; keys are
    // snake_case, unlike the property names.
    put("include_types", buildJsonArray { includeTypes.forEach { add(JsonPrimitive(it)) } })
    put("include_chats", buildJsonArray { includeChats.forEach { add(JsonPrimitive(it)) } })
    put("include_orgs", buildJsonArray { includeOrgs.forEach { add(JsonPrimitive(it)) } })
    put("exclude_types", buildJsonArray { excludeTypes.forEach { add(JsonPrimitive(it)) } })
    put("exclude_chats", buildJsonArray { excludeChats.forEach { add(JsonPrimitive(it)) } })
    put("exclude_orgs", buildJsonArray { excludeOrgs.forEach { add(JsonPrimitive(it)) } })
}
