package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonObject

import ru.calneria.app.transport.TransportManager

/**
 * Загружает порядок разделов медиа-панели с бэкенда.
 */
internal suspend fun fetchMediaPanelOrder(): JsonObject =
    TransportManager.api.getMediaPanelOrder()
