/*
 * Forwards a chat setting key and JSON value unchanged to saveField.
 */
package ru.calneria.app.ui.chats.settings

import kotlinx.serialization.json.JsonElement

private suspend fun saveChatField(chatId: String, key: String, value: JsonElement) {
    saveField(chatId, key, value)
}
