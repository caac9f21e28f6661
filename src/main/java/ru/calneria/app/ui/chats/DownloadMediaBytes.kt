/*
 * Downloads the bytes for the given media id on the IO dispatcher, off the caller's thread.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.calneria.app.data.api.ApiEndpoints

suspend fun downloadMediaBytes(mediaId: String): ByteArray = withContext(Dispatchers.IO) {
    ApiEndpoints.downloadMediaBytes(mediaId)
}
