/*
 * Saves several selected messages to one favorites folder, one addItem call per id, then shows a
 * single toast counting the successes.
 */
package ru.calneria.app.ui.chats

internal suspend fun addMessagesToFavorites(
  ids: List<String>,
  messages: List<ru.calneria.app.data.api.MessageItem>,
  chatId: String,
  folderId: String,
  context: android.content.Context,
) {
  var count = 0
  ids.forEach { id ->
    val msg = messages.find { it.id == id }
    if (msg != null) {
      val res =
          ru.calneria.app.data.repository.FavoritesRepository.addItem(
              kind = "message",
              originalId = msg.id,
              originalChatId = chatId,
              originalAuthorId = msg.senderId,
              originalSentAt = msg.sentAt,
              folderId = folderId,
              bytesEstimate = msg.text.length.toLong(),
          )
      // Only successful results are counted, and failed ones are not reported separately.
      if (res.isSuccess) count++
    }
  }
  android.widget.Toast.makeText(
          context,
          "Сохранено: $count из ${ids.size}",
          android.widget.Toast.LENGTH_SHORT,
      )
      .show()
}
