package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.MediaInfo

/** Fetches a [MediaInfo]'s bytes, preferring the explicit media-id path over the URL. */
private suspend fun loadMediaBytes(media: MediaInfo): ByteArray {
    // An empty id falls back to the URL, so one download call covers both.
    val targetId = if (media.id.isNotEmpty()) media.id else media.url
    return ApiEndpoints.downloadMediaBytes(targetId)
}

/**
 * Скачивает байты медиа-файла.
 */
internal suspend fun loadMediaBytes(item: MediaItem): ByteArray =
    ApiEndpoints.downloadMediaBytes(item.fileId)
