/*
 * Reads the global and per-chat show-typing flags for a chat and stores them on the view model.
 */
package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.TransportManager

internal suspend fun refreshShowTypingGate(chatId: String, model: ChatViewModel) {
    try {
        val response = TransportManager.api.getShowTyping(chatId)
        val obj = response as? JsonObject ?: return
        val global = obj["global"]?.jsonPrimitive?.booleanOrNull
        val perChat = obj["per_chat"]?.jsonPrimitive?.booleanOrNull
        // Each flag is written only when it is present as a boolean, so absent values keep their
        // earlier setting, and failures are ignored.
        if (global != null) model.showTypingGlobal = global
        if (perChat != null) model.showTypingPerChat[chatId] = perChat
    } catch (_: Exception) {}
}
