package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonObject

import ru.calneria.app.transport.TransportManager

/**
 * Загружает медиа чата (до 200 элементов, начиная со смещения 0).
 */
internal suspend fun fetchChatMedia(chatId: String): JsonObject =
    TransportManager.api.getChatMedia(chatId, "", 200, 0)
