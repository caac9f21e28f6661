/*
 * Fetches a chat's member tags and publishes them on the view model as a user-id-to-tag map,
 * replacing the whole map at once.
 */
package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import ru.calneria.app.transport.TransportManager

internal suspend fun loadMemberTags(chatId: String, model: ChatViewModel) {
    // Errors are swallowed, leaving the old map.
    try {
        val response = TransportManager.api.listChatMemberTags(chatId)
        val arr = (response as? JsonObject)?.get("tags") as? JsonArray ?: return
        val map = HashMap<String, String>(arr.size)
        for (el in arr) {
            val o = el as? JsonObject ?: continue
            val uid = (o["user_id"] as? JsonPrimitive)?.contentOrNull ?: continue
            val tag = (o["tag_text"] as? JsonPrimitive)?.contentOrNull
            // Blank or missing tags are skipped, and for a duplicate user_id the later entry wins.
            if (tag.isNullOrBlank()) continue
            map[uid] = tag
        }
        model._memberTags.value = map
    } catch (_: Exception) {
    }
}
