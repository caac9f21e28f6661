/*
 * Fetches a media item's raw bytes from the API by its fileId.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

suspend fun downloadMediaItemBytes(item: MediaItem): ByteArray =
    ApiEndpoints.downloadMediaBytes(item.fileId)
