package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

/**
 * Same request as downloadMediaItemBytes, for callers holding only a fileId.
 */
suspend fun downloadMediaBytes(fileId: String): ByteArray =
    ApiEndpoints.downloadMediaBytes(fileId)
