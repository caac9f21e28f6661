/*
 * Fetches a chat's info as a raw JsonObject through TransportManager's API.
 */
package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonObject
import ru.calneria.app.transport.TransportManager

internal suspend fun fetchChatInfo(chatId: String): JsonObject = TransportManager.api.getChatInfo(chatId)
