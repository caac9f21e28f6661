/*
 * Saves the newbie restriction, in minutes, as the chat's newbie_restriction_minutes field.
 */
package ru.calneria.app.ui.chats.settings

import kotlinx.serialization.json.JsonPrimitive

internal suspend fun thisChatPanelNewbieSave(
    chatId: String,
    v: Int,
) {
    saveField(chatId, "newbie_restriction_minutes", JsonPrimitive(v))
}
