/*
 * Searches one chat using the query's value read once at call time; later edits need another call.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import ru.calneria.app.transport.TransportManager

internal suspend fun searchChatMessages(chatId: String, searchQuery: MutableState<String>): JsonObject =
    TransportManager.api.searchMessages(chatId, searchQuery.value, 50)
