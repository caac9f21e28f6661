package ru.calneria.app.ui.chats

private suspend fun addImageToFavorites(
	currentId: String,
	chatId: String,
	context: android.content.Context,
) {
	// Images pass a fixed noteLength of 200_000 rather than a text length.
	val result =
		ru.calneria.app.data.repository.FavoritesRepository.addItem(
			type = "image",
			messageId = currentId,
			chatId = chatId,
			noteLength = 200_000L,
		)
	handleAddResult(context, result)
}
