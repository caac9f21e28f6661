package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

/**
 * Скачивает байты медиа-файла.
 */
internal suspend fun loadMediaBytes(item: MediaItem): ByteArray =
    ApiEndpoints.downloadMediaBytes(item.fileId)
