package ru.calneria.app.ui.chats

internal suspend fun addImageToFavorites(
	currentId: String,
	chatId: String,
	context: android.content.Context,
) {
	// Images pass a fixed bytesEstimate of 200_000 rather than a text length.
	val result =
		ru.calneria.app.data.repository.FavoritesRepository.addItem(
			kind = "image",
			originalId = currentId,
			originalChatId = chatId,
			bytesEstimate = 200_000L,
		)
	handleAddResult(context, result)
}
