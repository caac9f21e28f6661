/*
 * Saves one chat message to a favorites folder through FavoritesRepository.addItem, recording its
 * id, chat, sender and send time, then hands the result to handleAddResult.
 */
package ru.calneria.app.ui.chats

internal suspend fun addMessageToFavorites(
	target: ru.calneria.app.data.api.MessageItem,
	chatId: String,
	folderId: String,
	context: android.content.Context,
) {
	// bytesEstimate is the text length in chars, e.g. "Привет" gives 6.
	val result =
		ru.calneria.app.data.repository.FavoritesRepository.addItem(
			kind = "message",
			originalId = target.id,
			originalChatId = chatId,
			originalAuthorId = target.senderId,
			originalSentAt = target.sentAt,
			folderId = folderId,
			bytesEstimate = target.text.length.toLong(),
		)
	handleAddResult(context, result)
}
