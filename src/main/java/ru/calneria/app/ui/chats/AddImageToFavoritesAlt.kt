package ru.calneria.app.ui.chats

private suspend fun addImageToFavoritesAlt(
	currentId: String,
	chatId: String,
	context: android.content.Context,
) {
	// Same call as addImageToFavorites, also with the fixed noteLength of 200_000.
	val result =
		ru.calneria.app.data.repository.FavoritesRepository.addItem(
			type = "image",
			messageId = currentId,
			chatId = chatId,
			noteLength = 200_000L,
		)
	handleAddResult(context, result)
}
