package ru.calneria.app.ui.chats

private suspend fun addMessageToFavorites(
	target: ru.calneria.app.data.api.MessageItem,
	chatId: String,
	folderId: String,
	context: android.content.Context,
) {
	// noteLength is the text length in chars, e.g. "Привет" gives 6.
	val result =
		ru.calneria.app.data.repository.FavoritesRepository.addItem(
			type = "message",
			messageId = target.id,
			chatId = chatId,
			senderId = target.senderId,
			sentAt = target.sentAt,
			folderId = folderId,
			noteLength = target.text.length.toLong(),
		)
	handleAddResult(context, result)
}
