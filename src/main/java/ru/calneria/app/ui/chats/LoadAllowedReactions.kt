/*
 * Fetches a chat's allowed reaction emojis, turns them into AllowedEmoji entries sorted by display
 * order and publishes the list through the view model's _allowedReactions.
 */
package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

import ru.calneria.app.transport.TransportManager

internal suspend fun loadAllowedReactions(chatId: String, model: ChatViewModel) {
    // Any failure is swallowed, so the previously published list stays in place.
    try {
        val response = TransportManager.api.listChatAllowedReactions(chatId)
        // A response with no emojis array returns early and leaves the current list unchanged.
        val arr = (response as? JsonObject)?.get("emojis") as? JsonArray ?: return
        val parsed = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries without emoji_id are dropped, a missing display becomes empty and a missing
            // order becomes 0.
            val emojiId = (o["emoji_id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            AllowedEmoji(
                emojiId = emojiId,
                display = (o["display"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                displayOrder = (o["display_order"] as? JsonPrimitive)?.intOrNull ?: 0,
            )
        }.sortedBy { it.displayOrder }
        model._allowedReactions.value = parsed
    } catch (_: Exception) {
    }
}
