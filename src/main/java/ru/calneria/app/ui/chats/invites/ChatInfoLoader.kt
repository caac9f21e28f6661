/*
 * Suspends while fetching one chat's info as a JSON object through TransportManager.api.
 */
package ru.calneria.app.ui.chats.invites

import kotlinx.serialization.json.JsonObject
import ru.calneria.app.transport.TransportManager

internal suspend fun loadChatInfo(chatId: String): JsonObject =
  TransportManager.api.getChatInfo(chatId)
