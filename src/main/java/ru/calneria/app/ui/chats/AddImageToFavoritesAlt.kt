package ru.calneria.app.ui.chats

private suspend fun addImageToFavoritesAlt(
	currentId: String,
	chatId: String,
	context: android.content.Context,
) {
	// Same call as addImageToFavorites, also with the fixed bytesEstimate of 200_000.
	val result =
		ru.calneria.app.data.repository.FavoritesRepository.addItem(
			kind = "image",
			originalId = currentId,
			originalChatId = chatId,
			bytesEstimate = 200_000L,
		)
	handleAddResult(context, result)
}
