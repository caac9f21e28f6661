/*
 * Downloads one album media item's bytes by id via ApiEndpoints.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun downloadAlbumMedia(mediaId: String): ByteArray = ApiEndpoints.downloadMediaBytes(mediaId)
