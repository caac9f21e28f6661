/*
 * Downloads a media item's bytes by id on the IO dispatcher.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchMediaBytes(currentId: String): ByteArray =
  withContext(Dispatchers.IO) {
      ru.calneria.app.data.api.ApiEndpoints.downloadMediaBytes(currentId)
  }
