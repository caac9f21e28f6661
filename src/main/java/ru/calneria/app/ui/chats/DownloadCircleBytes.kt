/*
 * Downloads a circle's bytes from its url on the IO dispatcher, off the caller's thread.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.CircleInfo

suspend fun downloadCircleBytes(circle: CircleInfo): ByteArray = withContext(Dispatchers.IO) {
    ApiEndpoints.downloadMediaBytes(circle.url)
}
